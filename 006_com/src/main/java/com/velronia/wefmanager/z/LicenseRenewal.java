package com.velronia.wefmanager.z;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Bits;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.licensing.LicenseService;
import com.velronia.licensing.TransferStatus;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.handler.Buy;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager;
import com.velronia.wefmanager.util.LicenseManager2;
import com.velronia.wefmanager.util.MailNotifier;
import com.velronia.wefmanager.util.MailSender;
import com.velronia.wefmanager.util.SupportExpiryTask;

import java.util.Calendar;
import java.util.Date;

import unnamed.StringDecoder;

/**
 * Checks license status and handles auto-renewal when subscription is due.
 */
public class LicenseRenewal {

	/**
	 * Returns the next expiry time for the given period, starting from the
	 * current key expiry or from now if that has already passed.
	 * Returns 0 for keys that are not handled.
	 */
	public long getExpiryMillis(String key, String period) {
		if (key.equals("") || key.equals("") || key.equals("")) {
			return 0;
		}

		long currentExpiry =
				new LicenseManager2().getKeyExpiryTime(AppConfig.getInstance().getStringValue(""), false);
		if (currentExpiry < System.currentTimeMillis()) {
			return period.equals("")
					? FileUtils.endOfDay(FileUtils.addMonth(System.currentTimeMillis()))
					: FileUtils.endOfDay(FileUtils.addYear(System.currentTimeMillis()));
		}

		return period.equals("")
				? FileUtils.endOfDay(FileUtils.addMonth(currentExpiry))
				: FileUtils.endOfDay(FileUtils.addYear(currentExpiry));
	}

	/**
	 * Renewal only runs after 8 AM local time.
	 */
	boolean isPastRenewHour() {
		Calendar renewHour = Calendar.getInstance();
		renewHour.set(Calendar.HOUR_OF_DAY, 8);
		renewHour.set(Calendar.MINUTE, 0);
		renewHour.set(Calendar.SECOND, 0);
		return System.currentTimeMillis() > renewHour.getTimeInMillis();
	}

	/**
	 * Mails a report after a renewal went through.
	 */
	private void sendLicenseReport(long subscriptionTime, long licenseTime, String detail) {
		String toEmail = AppConfig.getInstance().getStringValue("");
		String subject = StringDecoder.decode("");
		String expiryDesc = isPaidLicense()
				? StringDecoder.decode("")
				: StringDecoder.decode("");
		String message = MailNotifier.getInstance().buildHeader()
				+ StringDecoder.decode("")
				+ expiryDesc + StringDecoder.decode("")
				+ StringDecoder.decode("") + StringDecoder.decode("")
				+ NetworkUtils.getHostName2() + "\r\n"
				+ StringDecoder.decode("")
				+ detail + "\r\n";
		if (isPaidLicense()) {
			message = message + StringDecoder.decode("")
					+ FileUtils.formatDateTime(subscriptionTime);
		} else {
			message = message + StringDecoder.decode("")
					+ FileUtils.formatDateTime(licenseTime);
		}

		new MailSender().send(toEmail, subject, message);
	}

	/**
	 * True if the license expiry lies between five days ago and three days
	 * from now. Only for license type 3 without a subscription.
	 */
	public boolean isExpiringSoon() {
		if (isPaidLicense())
			return false;

		if (LicBean.getInstance().getLicType() != 3)
			return false;

		long expiry = LicenseManager.getInstance().getExpiryTime(false);
		long fiveDaysAgo = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 5;
		long threeDaysFromNow = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 3;
		return fiveDaysAgo < expiry && expiry < threeDaysFromNow;
	}

	/**
	 * True if the license expiry is later than 30 days ago.
	 * Only for license type 3 without a subscription.
	 */
	public boolean isRenewedWithinMonth() {
		if (isPaidLicense())
			return false;

		if (LicBean.getInstance().getLicType() != 3)
			return false;

		long expiry = LicenseManager.getInstance().getExpiryTime(false);
		long thirtyDaysAgo = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 30;
		return expiry > thirtyDaysAgo;
	}

	/**
	 * Returns the subscription expiry time, or 0 if not a paid subscription.
	 */
	public long getSubscriptionExpiry(boolean runLive) {
		if (!isPaidLicense())
			return 0;

		return new LicenseManager2().getKeyExpiryTime(AppConfig.getInstance().getStringValue(""), runLive);
	}

	/**
	 * True if the subscription flag (8) is set.
	 */
	public boolean isPaidLicense() {
		return Bits.containsBits(AppConfig.getInstance().getLongValue("", 0), 8);
	}

	/**
	 * Returns the configured seat count, or 0 without a subscription.
	 */
	public int getSeatCount() {
		if (!isPaidLicense())
			return 0;

		return AppConfig.getInstance().getIntValue("", 0);
	}

	/**
	 * True if auto-renewal is enabled.
	 */
	public boolean isAutoRenewEnabled() {
		return Bits.containsBits(AppConfig.getInstance().getLongValue("", 0), 4);
	}

	/**
	 * Renews the license, lowering the price by the given percentage when it
	 * lies between 1 and 99.
	 *
	 * @return 1 = success, 2 = failure (email sent)
	 */
	private int renewWithDiscount(int percentOfFullPrice) {
		RenewalState state = loadRenewalState();

		if (state.licenseKey.equals("") || state.licenseKey.equals("")) {
			state.licenseKey = "";
		}

		// Look up the price for this renewal
		state.amount = LicenseService.getInstance().getPrice(state.seatCount, state.licenseKey, 0, state.planType);
		if (state.amount <= 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			sendNotice(StringDecoder.decode(""));
			return 2;
		}

		if (percentOfFullPrice > 0 && percentOfFullPrice < 100) {
			state.amount -= (state.amount * percentOfFullPrice / 100);
		}

		state.expiryTime = getExpiryMillis(state.licenseKey, state.planType);
		String expiryDateStr = FileUtils.formatDate(state.expiryTime);

		LoggingFW.log(10000, this, StringDecoder.decode("")
				+ expiryDateStr);

		TransferStatus status = purchaseLicense(state);
		if (status == null) {
			sendNotice(StringDecoder.decode(""));
			return 2;
		} else if (status.getMaxRetries() == 1) {
			sendLicenseReport(status.getTotalBytes(), status.getElapsedMillis(), status.getReportUrl());
			SupportExpiryTask.getInstance().reset();
			SupportExpiryTask.getInstance().runScheduledTask(false);
			return 1;
		} else if (status.getMaxRetries() == -1) {
			sendNotice(StringDecoder.decode(""));
		} else if (status.getMaxRetries() == 2) {
			sendNotice(StringDecoder.decode(""));
		} else if (status.getMaxRetries() == 3) {
			sendNotice(StringDecoder.decode(""));
		} else if (status.getMaxRetries() == 4) {
			sendNotice(status.getDescription());
		}

		return 2;
	}

	/**
	 * Returns the current license status as a numeric code.
	 *
	 * @return 1 if flag 1 is set, or if neither flag 1 nor 2 is set and the
	 *         installation is grandfathered; 2 otherwise
	 */
	public int getLicenseStatus() {
		long bits = AppConfig.getInstance().getLongValue("", 0);
		boolean isValid = Bits.containsBits(bits, 0x01);
		boolean isExpired = Bits.containsBits(bits, 0x02);

		if (!isValid && !isExpired) {
			if (new Buy().grandFathered()) {
				return 1;
			}
			return 2;
		} else if (isValid) {
			return 1;
		} else {
			return 2;
		}
	}

	/**
	 * Checks whether renewal is due and performs it if so.
	 *
	 * @return 1 = renewed successfully, 2 = renewal failed, 3 = otherwise, -1 = not eligible
	 */
	public int checkAndRenew() {
		// Must have auto-renewal enabled
		if (!isAutoRenewEnabled()) {
			return -1;
		}

		// Only for license status 2
		if (getLicenseStatus() != 2) {
			return -1;
		}

		// Must be past 8 AM
		if (!isPastRenewHour()) {
			return -1;
		}

		if (isRenewalDue()) {
			return renewWithDiscount(0);
		}

		if (isExpiringSoon()) {
			int discount = (LicenseManager.getInstance().getExpiryTime(false) > System.currentTimeMillis()) ? 10 : 0;
			renewWithDiscount(discount);
		}

		return 3;
	}

	/**
	 * Returns true if a subscription is present and has at most 3 days
	 * (monthly plan) or 5 days left.
	 */
	public boolean isRenewalDue() {
		if (!isPaidLicense())
			return false;

		int daysRemaining = getDaysRemaining();
		int threshold = isMonthlyPlan() ? 3 : 5;
		return daysRemaining <= threshold;
	}

	/**
	 * Returns the number of days remaining on the subscription.
	 * Returns 0 if the subscription has already expired.
	 */
	public int getDaysRemaining() {
		long expiry = getSubscriptionExpiry(false);
		if (expiry < System.currentTimeMillis())
			return 0;

		return (int) (FileUtils.daysUntil(new Date(expiry)));
	}

	/**
	 * Loads persisted renewal settings from config.
	 */
	public RenewalState loadRenewalState() {
		RenewalState state = new RenewalState();
		long bits = AppConfig.getInstance().getLongValue("", 0);

		state.autoRenew = Bits.containsBits(bits, 0x04);
		state.renewOnExpiry = Bits.containsBits(bits, 0x08);
		state.planType = Bits.containsBits(bits, 0x10)
				? "" : "";
		state.licenseKey = AppConfig.getInstance().getStringValue("");
		state.seatCount = AppConfig.getInstance().getIntValue("", 0);

		return state;
	}

	private void sendNotice(String detail) {
		String toEmail = AppConfig.getInstance().getStringValue("");
		String subject = StringDecoder.decode("");
		String expiryDesc = isPaidLicense()
				? StringDecoder.decode("")
				: StringDecoder.decode("");
		String message = MailNotifier.getInstance().buildHeader()
				+ StringDecoder.decode("")
				+ expiryDesc + StringDecoder.decode("")
				+ StringDecoder.decode("") + StringDecoder.decode("")
				+ NetworkUtils.getHostName2() + "\r\n"
				+ StringDecoder.decode("")
				+ detail;

		new MailSender().send(toEmail, subject, message);
	}

	/**
	 * Submits the renewal purchase and, on success, stores the returned
	 * license values in the configuration.
	 *
	 * @return the service's result, or null if no amount is due or no result came back
	 */
	public TransferStatus purchaseLicense(RenewalState renewal) {
		String userEmail = AppConfig.getInstance().getStringValue("",
				StringDecoder.decode(""))
				.trim();
		String userId = AppConfig.getInstance().getStringValue("",
				StringDecoder.decode(""))
				.trim();
		String remarks;
		int seatCount;
		float amount;
		long expiryMillis;

		if (renewal.renewOnExpiry) {
			seatCount = renewal.seatCount;
			amount = renewal.amount;
			remarks = isMonthlyPlan()
					? StringDecoder.decode("") + seatCount
					+ StringDecoder.decode("")
					: StringDecoder.decode("") + seatCount
							+ StringDecoder.decode("");
			expiryMillis = renewal.expiryTime;
		} else {
			remarks = StringDecoder.decode("");
			seatCount = AppConfig.getInstance().getIntValue("", 0);
			expiryMillis = FileUtils.addYear(System.currentTimeMillis());
			amount = renewal.amount;
		}

		if (amount <= 0) {
			LoggingFW.log(40000, this, StringDecoder.decode("")
					+ amount);
			return null;
		}

		com.velronia.licensing.TransferTask task = new com.velronia.licensing.TransferTask(userEmail, userId,
				seatCount, amount, "", renewal.expiryTime, expiryMillis);
		task.setLabel(remarks);
		task.setState(1);

		TransferStatus status = LicenseService.getInstance().purchase(task);
		if (status == null) {
			return null;
		}

		if (status.getMaxRetries() == 1) {
			try {
				AppConfig.getInstance().setConfigValue("", status.getSourcePath(),
						(short) 1);
				AppConfig.getInstance().setConfigValue("", status.getDestinationPath(),
						(short) 1);
				AppConfig.getInstance().setConfigValue("",
						status.getRetryCount() + "",
						(short) 2);
				LicBean.getInstance().resetLic();
				AppConfig.getInstance().saveConfig();
				if (status.getRetryCount() > 0) {
					UserManager.getInstance().reloadXML();
				}
			} catch (InvalidInputException ex) {
				LoggingFW.log(40000, this,
						StringDecoder.decode("")
						+ ex.getMessage());
			}
		}

		return status;
	}

	/**
	 * True if plan flag 16 is set.
	 */
	public boolean isMonthlyPlan() {
		return Bits.containsBits(AppConfig.getInstance().getLongValue("", 0), 0x10);
	}

	/**
	 * Persists renewal settings to config using the bitmask flags format.
	 */
	public void saveRenewalState(RenewalState state) {
		long bits = AppConfig.getInstance().getLongValue("", 0);

		bits = state.autoRenew
				? Bits.setBits(bits, 0x04)
				: Bits.clearBits(bits, 0x04);

		bits = state.renewOnExpiry
				? Bits.setBits(bits, 0x08)
				: Bits.clearBits(bits, 0x08);

		if (state.renewOnExpiry) {
			bits = state.planType.equals("")
					? Bits.setBits(bits, 0x10)
					: Bits.clearBits(bits, 0x10);
		}

		try {
			AppConfig.getInstance().setConfigValue("", state.licenseKey,
					(short) 1);
			AppConfig.getInstance().setConfigValue("", bits + "",
					(short) 2);
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException ex) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("")
					+ ex.getMessage());
		}
	}
}
