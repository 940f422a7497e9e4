/*
 * Decides whether and when the license is renewed automatically, prices the renewal and sends it
 * to the payment service. The renewal policy lives in two bits of the shared AppConfig flag word:
 * 256 for auto renewal and 128 for monthly billing. saveRenewalFlags writes these bits and the
 * checks below read them. getRenewalStatus is the entry point: it checks the auto-renew bit and
 * the 8:00 cutoff, then compares days left with the configured threshold. When the window is open,
 * performRenewal builds a RenewalRequest, prices it, applies any payment discount, sets the new
 * expiry and hands it to submitRenewal. Failure texts are kept in lastMessage and mailed to the
 * administrator.
 */
package com.velronia.xeams.renewal;

import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.spamcheck.LicenseInfo;
import com.velronia.spamcheck.PaymentService;
import com.velronia.spamcheck.ScanSettings;
import com.velronia.spamcheck.SpamCheckClient;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.AdminMailer;
import com.velronia.xeams.util.AlertDispatcher;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.xeams.webfront.servlet.helper.RegistrationHandler;

import unnamed.StringDecoder;

import java.util.Calendar;
import java.util.Date;

public class RenewalManager {

	/**
	 * Set only on the failure paths of performRenewal, so it stays null on an instance that has
	 * not failed a renewal.
	 */
	private String lastMessage;

	public boolean isAutoRenewEnabled() {
		// saveRenewalFlags sets or clears this bit from RenewalRequest.autoRenew.
		return BitUtils.hasBits(AppConfig.getInstance().getConfigFlags(), 256L);
	}

	public MonthlyCost calculateCost(int defaultUserCount) {
		long neoDate = System.currentTimeMillis();
		// The pricing date is now, unless the expiry text equals either compared literal; in that
		// case it is the license's default date moved to noon GMT.
		if (LicenseManager2.getInstance().getExpiryText(false).equals("")
				|| LicenseManager2.getInstance().getExpiryText(false).equals("")) {
			neoDate = TGlob.getNoonAtGmt(LicenseManager2.getInstance().getDefaultDate().getTime());
		}
		return calculateMonthlyCost(defaultUserCount, neoDate);
	}

	/**
	 * Sends the renewal request and returns the outcome of the attempt
	 */
	public LicenseInfo submitRenewal(RenewalRequest req) {

		// Product and customer codes are read from the currently stored license.
		String productCode = LicenseManager2.getInstance().getProductCode();
		String customerCode = LicenseManager2.getInstance().getCustomerId();
		String note = "";

		int userCount = req.userCount;
		float cost = req.cost;
		String labl;

		// Add the supplemental support cost when it is configured
		SupplementalCostConfig scc = new SupplementalCostConfig();
		// The extra cost is added only when its config file exists. Monthly billing adds the
		// monthly figure and the annual plan adds the annual one, so a yearly cost of 800 with an
		// annual supplement of 1188 becomes 1988.
		if (scc.isConfigured()) {
			float extra = 0;
			if (isMonthlyBilling()) {
				extra = scc.getMonthlyCost();
				// On monthly billing the note carries the currency code; on the annual plan it
				// carries the configured note text instead.
				note = scc.getCurrencyCode();
			} else {
				extra = scc.getAnnualCost();
				note = scc.getNote(); // Overwrite the existing note
			}
			cost += extra;
		}

		// Label sent along with the request
		if (isMonthlyBilling()) {
			// The label joins the user count with the note and is attached to the ScanSettings
			// below.
			labl = StringDecoder.decode("") + userCount + StringDecoder.decode("") + note;
		} else {
			labl = StringDecoder.decode("") + userCount + StringDecoder.decode("") + note;
		}

		long expiry = req.expiryDate;

		// A total of zero or less is logged and returns null, which performRenewal treats the same
		// way as an unreachable server.
		if (cost <= 0) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + cost);
			return null;
		}

		// Get the payment info for validation
		String code = "";
		// The payment address is sent only after applyPayment has marked the request paid;
		// otherwise code stays empty.
		if (req.paid) {
			code = req.paymentInfo.getAddress();
		}

		ScanSettings sentToSpamCheck = new ScanSettings(productCode, customerCode, userCount, cost, code, req.expiryDate, expiry);
		sentToSpamCheck.setLabel(labl);
		sentToSpamCheck.setMode(1);

		if (req.paid) {
			// The weight carries the discount amount that applyPayment stored through
			// setThreshold.
			sentToSpamCheck.setWeight(req.paymentInfo.getThreshold());
		}

		LicenseInfo li = PaymentService.getInstance().submit(sentToSpamCheck);
		if (li == null) {
			return null;
		}
		// Type 1 means the renewal was accepted: the new token, expiry and quantity are stored,
		// and the registration rules are reloaded afterwards.
		if (li.getType() == 1) {
			LicenseManager2.getInstance().storeLicense(li.getToken(), TGlob.dateStrToDate(li.getExpiryDate(), null), li.getQuantity());
			RegistrationHandler regHand = new RegistrationHandler(null);
			regHand.reloadRules();
		}

		return li;
	}

	/**
	 * Adds the report header and host name to the message, then mails it through AdminMailer;
	 * performRenewal calls it on its failure paths.
	 */
	private void logRenewalError(String msg) {
		String email = StringDecoder.decode("");
		String sub = StringDecoder.decode("");

		msg = AlertDispatcher.buildReportHeader() + StringDecoder.decode("") + sub + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + NetworkUtils.getHostName3() + "\r\n" +
				StringDecoder.decode("") + msg;
		AdminMailer.getInstance().sendSimpleMail(email, msg);
	}

	/**
	 * A client can change the renewal policy. Depending upon what setting is picked, we need to
	 * remember the flags.
	 */
	public void saveRenewalFlags(RenewalRequest req) {
		// This is a 64bit number
		long flags = AppConfig.getInstance().getConfigFlags();
		// Both policy bits are changed in a local copy of the flags and then written back and
		// saved once, so the other bits keep their values.
		if (req.autoRenew) {
			flags = BitUtils.setBits(flags, 256L);
		} else {
			flags = BitUtils.clearBits(flags, 256L);
		}

		// Bit 128 (monthly billing) is set only when licenseType equals the compared literal, and
		// any other value clears it; a null licenseType throws here.
		if (req.licenseType.equals("")) {
			flags = BitUtils.setBits(flags, 128L);
		} else {
			flags = BitUtils.clearBits(flags, 128L);
		}

		AppConfig.getInstance().setConfigFlags(flags);
		AppConfig.getInstance().saveConfig();
	}

	/**
	 * Returns the date on which the renewal would be attempted, as text
	 */
	public String getExpiryDateText() {
		// Returns an empty string whenever the expiry text differs from the compared literal.
		// Otherwise the threshold is subtracted from the days left: with 30 days left and a
		// threshold of 7, the date shown is 23 days from now.
		if (!LicenseManager2.getInstance().getExpiryText(false).equals("")) {
			return "";
		}

		int daysLeft = getDaysLeft();
		int renewAt = getConfiguredPrice(false);

		if (daysLeft > 0 && renewAt <= daysLeft) {
			int value = daysLeft - renewAt;
			// The long literal keeps the product in long arithmetic: for 30 days it is
			// 2,592,000,000 ms, which is beyond the int range.
			return TGlob.formatDateOnly(System.currentTimeMillis() + 24 * 3600 * 1000L * value);
		}
		return StringDecoder.decode("");

	}

	public void clearAutoRenewFlag() {
		long flags = AppConfig.getInstance().getConfigFlags();
		flags = BitUtils.toggleBits(flags, 256L);
		AppConfig.getInstance().setConfigFlags(flags);
		AppConfig.getInstance().saveConfig();
	}

	public String getLastMessage() {
		return lastMessage;
	}

	/**
	 * proposedStart defaults to ten days ago, so the new term normally runs one month or one year
	 * from now, moved to noon GMT. Only when the expiry text equals the literal is the license's
	 * default date used instead. If that date is in the future, the payment service computes the
	 * expiry from it.
	 */
	public long computeNewExpiry(String licenseType) {
		// Counts from today unless the start date lies in the future
		long proposedStart = System.currentTimeMillis() - 240L * 3600 * 1000; // 10 days ago

		if (LicenseManager2.getInstance().getExpiryText(false).equals("")) {
			proposedStart = LicenseManager2.getInstance().getDefaultDate().getTime();
		}

		if (proposedStart < System.currentTimeMillis()) {
			// A licenseType equal to the literal selects the one-month term; any other value gives
			// one year.
			if (licenseType.equals("")) { // Monthly
				return TGlob.getNoonAtGmt(TGlob.addOneMonth(System.currentTimeMillis()));
			} else {
				return TGlob.getNoonAtGmt(TGlob.addOneYear(System.currentTimeMillis()));
			}
		} else {
			return PaymentService.getInstance().computeExpiry(licenseType, proposedStart);
		}
	}

	/**
	 * The config and license are reloaded first so the count reflects a license stored since the
	 * last call, for example by submitRenewal. An expiry already past gives 0, never a negative
	 * count.
	 */
	public int getDaysLeft() {
		// Need to refresh first
		AppConfig.getInstance().refreshIfNecessary();
		LicenseManager2.getInstance().reload();

		long expiryTime = getExpiryTime(false);
		if (expiryTime < System.currentTimeMillis()) {
			return 0;
		}

		return (int) TGlob.daysLeftFromToday(new Date(expiryTime));
	}

	/**
	 * Returns true if it is past 8AM else returns false.
	 */
	boolean isPastCutoffTime () {
		// Calendar.getInstance uses the default time zone, so the cutoff is 8:00 local time today.
		// Milliseconds are not reset, so the boundary can shift by under a second, and the method
		// returns true only strictly after it.
		java.util.Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 8); // 8 hours.
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		if (System.currentTimeMillis() > c.getTimeInMillis()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Both figures are annual costs from the payment service for the same user count and date;
	 * MonthlyCost divides them by 12 for display.
	 */
	public MonthlyCost calculateMonthlyCost(int activeUserCount, long neoDate) {
		MonthlyCost mc = new MonthlyCost();
		mc.annualCostBase = PaymentService.getInstance().getCost(activeUserCount, "", neoDate, "");
		mc.annualCostTotal = PaymentService.getInstance().getCost(activeUserCount, "", neoDate, "");
		return mc;
	}

	/**
	 * Returns the number of days before expiry date when the renewal kicks in
	 * @param testEdition selects the alternate set of defaults
	 */
	public int getConfiguredPrice(boolean testEdition) {
		// The threshold comes from one of four system properties, chosen by the auto-renew bit and
		// the monthly-billing bit; for example, auto renewal on a monthly plan uses
		// rna.auto.renew.monthly. All four are parsed before the choice, so a non-numeric value in
		// any of them throws NumberFormatException. testEdition only changes the defaults used for
		// missing properties.
		int renewAt;
		if (testEdition) {
			int renewAtMonthly = Integer.parseInt(System.getProperty("rna.auto.renew.monthly", StringDecoder.decode("")));
			int renewAtYearly = Integer.parseInt(System.getProperty("rna.auto.renew.yearly", StringDecoder.decode("")));
			int renewAtManual = Integer.parseInt(System.getProperty("rna.manual.renew.monthly", StringDecoder.decode("")));
			int renewAtWoMe = Integer.parseInt(System.getProperty("rna.manual.renew.yearly", StringDecoder.decode("")));

			if (isAutoRenewEnabled()) {
				renewAt = isMonthlyBilling() ? renewAtMonthly : renewAtYearly;
			}
			else {
				renewAt = isMonthlyBilling() ? renewAtManual : renewAtWoMe;
			}

		} else {
			int renewAtMonthly = Integer.parseInt(System.getProperty("rna.auto.renew.monthly", ""));
			int renewAtYearly = Integer.parseInt(System.getProperty("rna.auto.renew.yearly", StringDecoder.decode("")));
			int renewAtManual = Integer.parseInt(System.getProperty("rna.manual.renew.monthly", StringDecoder.decode("")));
			int renewAtWoMe = Integer.parseInt(System.getProperty("rna.manual.renew.yearly", StringDecoder.decode("")));

			if (isAutoRenewEnabled()) {
				renewAt = isMonthlyBilling() ? renewAtMonthly : renewAtYearly;
			}
			else {
				renewAt = isMonthlyBilling() ? renewAtManual : renewAtWoMe;
			}
		}
		return renewAt;
	}

	/**
	 * Returns -1 when no renewal is attempted, 1 when renewed, 2 when the attempt failed
	 * and 3 when it is not yet time to renew.
	 */
	public int getRenewalStatus() {
		// Both gates return -1: auto renewal off, or not yet past 8:00 local time.
		if (isAutoRenewEnabled() == false) {
			return -1;
		}

		if (isPastCutoffTime() == false) {
			return -1;
		}

		boolean windowOpen = isRenewalWindowOpen(false);
		if (windowOpen) {
			return performRenewal();
		}
		else {
			return 3;
		}
	}

	/**
	 * Returns true once the days left reach the configured renewal threshold.
	 */
	public boolean isRenewalWindowOpen(boolean isTestEdition) {
		// The window is closed whenever the expiry text differs from the literal. Otherwise it
		// opens once the days left are at or below the threshold: with a threshold of 7, eight
		// days left keep it closed and seven open it. An expired license counts as 0 days, so it
		// opens for any non-negative threshold.
		if (!LicenseManager2.getInstance().getExpiryText(false).equals("")) {
			return false;
		}

		int daysLeft = getDaysLeft();
		int renewAt = getConfiguredPrice(isTestEdition);

		if (daysLeft <= renewAt) {
			return true;
		}
		return false;
	}

	public long getExpiryTime(boolean skipValidation) {
		// skipValidation is passed straight through to LicenseManager2.getExpiryDate.
		return LicenseManager2.getInstance().getExpiryDate(skipValidation).getTime();
	}

	private void logRenewalEvent(long startedAt, long expiredAt, String description) {
		String email = StringDecoder.decode("");
		String sub = StringDecoder.decode("");

		// The success report is built from the header, the host name, the description and the
		// formatted start date, then mailed.
		String msg = AlertDispatcher.buildReportHeader();
		msg = msg + StringDecoder.decode("") + sub + StringDecoder.decode("") + StringDecoder.decode("") + StringDecoder.decode("") + NetworkUtils.getHostName3() + "\r\n";
		msg = msg + StringDecoder.decode("") + description + "\r\n";
		msg = msg + StringDecoder.decode("") + TGlob.formatDateOnly(startedAt);

		AdminMailer.getInstance().sendSimpleMail(email, msg);
	}

	/**
	 * Calculate the cost and send the renewal request.
	 * Returns 1 when renewed and 2 when the attempt failed.
	 */
	int performRenewal() {
		RenewalRequest req = buildRequest();

		if (req.customerId.equals("") || req.customerId.equals("")) {
			req.customerId = "";
		}
		// The cost is fetched with date 0L and the request's license type.
		req.cost = PaymentService.getInstance().getCost(req.userCount, req.customerId, 0L, req.licenseType);

		// A price of zero or less stops the renewal before any payment check or outgoing request.
		if (req.cost <= 0) {
			lastMessage = "Unable to renew subscription/support contract. Calculated cost is 0.";
			LoggingFW.log(40000, this, lastMessage);
			logRenewalError(StringDecoder.decode(""));
			return 2;
		}

		// When no payment has been applied yet, the last response message of the payment service
		// is passed to SpamCheckClient.check, and only a successful check lets applyPayment lower
		// req.cost.
		if (req.paid == false) {
			String po = PaymentService.getInstance().getLastResponse().getMessage();
			if (po != null && po.trim().length() > 0) {
				req.paymentInfo = new SpamCheckClient(39);
				if (req.paymentInfo.check(po)) {
					req.applyPayment();
				}
			}
		}

		// The new expiry is computed only after pricing has succeeded, and it is logged before
		// submission.
		req.expiryDate = computeNewExpiry(req.licenseType);

		String desc = TGlob.formatDate(req.expiryDate);
		LoggingFW.log(10000, this, StringDecoder.decode("") + desc);

		LicenseInfo li = submitRenewal(req);

		if (li == null) {
			logRenewalError("Unable to contact Fabrikam's web site");
			lastMessage = "Unable to contact Fabrikam's web site";
			return 2;
		}

		// Type 1 mails the success report and returns 1. Types -1, 2, 3 and 4 set lastMessage and
		// mail it, with type 4 using the server's description. Any other type returns 2 without
		// setting a message.
		if (li.getType() == 1) {
			logRenewalEvent(li.getUsageCount(), li.getExpiresAt(), li.getSerial());
			return 1; // Successfully renewed
		}
		else if (li.getType() == -1) {
			lastMessage = "Internal Server Error";
			logRenewalError(lastMessage);
		}
		else if (li.getType() == 2) {
			lastMessage = "Incomplete input";
			logRenewalError(lastMessage);
		}
		else if (li.getType() == 3) {
			lastMessage = "Incorrect input";
			logRenewalError(lastMessage);
		}
		else if (li.getType() == 4) {
			lastMessage = li.getDescription();
			logRenewalError(lastMessage);
		}
		return 2; // Failed to renew. Details of error has been notified.
	}

	/**
	 * Collects the information to be sent with the renewal request
	 */
	public RenewalRequest buildRequest() {
		// Only autoRenew, active, licenseType, customerId and userCount are filled here;
		// performRenewal sets cost, paymentInfo and expiryDate later.
		RenewalRequest req = new RenewalRequest();
		req.autoRenew = isAutoRenewEnabled();
		req.active = true;
		req.licenseType = isMonthlyBilling() ? "" : "";
		req.customerId = "";
		req.userCount = LicenseManager2.getInstance().getUserCount();
		return req;
	}

	/**
	 * Returns true when the monthly billing plan flag is set
	 */
	public boolean isMonthlyBilling() {
		// saveRenewalFlags sets this bit from licenseType; submitRenewal, getConfiguredPrice and
		// buildRequest branch on it.
		return BitUtils.hasBits(AppConfig.getInstance().getConfigFlags(), 128L);
	}
}
