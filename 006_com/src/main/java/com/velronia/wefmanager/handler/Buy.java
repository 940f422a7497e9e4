/*
 * Serves the purchase, subscription and license pages: handle() reads a command parameter and
 * passes control to one private method, which fills request attributes and then forwards to a JSP
 * or redirects. An in-progress purchase lives in a RenewalState kept in the session under
 * PURCH_HOLDER_KEY. configurePurchase or updatePurchase prices it and stores it, applyPurchase
 * writes the posted form into LicenseService, and verifyPurchase persists the state and calls
 * purchaseLicense on it. Most prices come from LicenseService.getPrice, while showPurchasePage
 * uses static prices loaded from VendorRateLookup. grandFathered records its one-time evaluation
 * in the "flags" configuration value.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AsciiNormalizer;
import com.velronia.commons.util.Bits;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.licensing.LicenseInfo;
import com.velronia.licensing.LicenseService;
import com.velronia.licensing.TransferStatus;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager2;
import com.velronia.wefmanager.util.VendorRateLookup;
import com.velronia.wefmanager.z.RenewalState;

import unnamed.StringDecoder;

/**
 * Handles the purchase, subscription and license management pages.
 */
public class Buy extends SynaManHandler {

	/**
	 * Session attribute key. startUpgradeTrial sets it, and showPrices and configurePurchase
	 * compare it with a fixed StringDecoder value before building the second argument of getPrice.
	 */
	private static final String USE_UPGRADE_COST_KEY = "UseUpgradeCost";

	/**
	 * Session key for the RenewalState of the purchase in progress. It is written by
	 * configurePurchase (only when that method creates a new holder) and by updatePurchase, and it
	 * is read by applyPurchase and verifyPurchase.
	 */
	private static final String PURCH_HOLDER_KEY = "PurchHolder";

	/**
	 * The prices are static, so every handler instance and every request shares them. A value of
	 * -1 means the price was never loaded, and showPurchasePage shows its default text while the
	 * value is not positive.
	 */
	private static double perpetualPrice = -1d;
	private static double upgradePrice = -1d;

	/**
	 * applySerialNumber shows this text both when a key is rejected and when saving the accepted
	 * key fails.
	 */
	private static final String SERIAL_ERROR_MSG = "Error occurred while applying the new serial number. Please it applying it manually. An email is sent to you with instructions.";

	private static final String LOG_TAG = "BuyingSynaMan";

	/**
	 * Follows the same rule as the other static prices: loadPrices replaces it only with a
	 * positive rate, so a failed lookup keeps the last loaded value.
	 */
	private static double renewalPrice = -1d;

	/**
	 * Fills the form attributes in three passes, and later passes overwrite earlier ones. First
	 * come the holder's summary values, then the posted parameters are echoed back, then the
	 * fields of the stored LicenseInfo are copied in. Whenever a stored license exists, the form
	 * therefore shows the stored values under the shared names instead of what was just posted.
	 */
	private void prepareForm(RenewalState holder) {

		// Populate purchase values
		if (holder != null) {
			request.setAttribute(StringDecoder.decode(""), holder.plan);
			request.setAttribute(StringDecoder.decode(""), holder.reference);
			request.setAttribute(StringDecoder.decode(""), holder.currency);
			request.setAttribute(StringDecoder.decode(""), holder.email);
			// updatePurchase and the renewal branch of configurePurchase set customer to a
			// per-seat price. The support and perpetual offers set it to null, so this attribute
			// is skipped for them.
			if (holder.customer != null) {
				request.setAttribute(StringDecoder.decode(""), holder.customer);
			}

			// Only updatePurchase sets confirmed, and only when seats are added before renewal is
			// due; product then holds the full-price text for all seats.
			if (holder.confirmed) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), holder.product);
			}

			// An expiryTime of zero or less leaves the expiry attribute unset.
			if (holder.expiryTime > 0) {
				request.setAttribute(StringDecoder.decode(""), FileUtils.formatDate(holder.expiryTime));
			}

			if (LoggingFW.isDebugEnabled(LOG_TAG)) {
				LoggingFW.log(10000, LOG_TAG, holder.describe());
			}
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		String postedCompany = null;
		try {
			// normalizeCompany throws VelroniaException when the cleaned company cannot be
			// converted to ASCII. The catch below then falls back to the raw parameter, so the
			// form never loses the posted value.
			postedCompany = normalizeCompany();
			if (LoggingFW.isDebugEnabled(LOG_TAG)) {
				// Debug only: logs the raw company when normalization changed it.
				if (!postedCompany.equals(request.getParameter("company"))) {
					LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + request.getParameter("company"));
				}
			}
		} catch (VelroniaException e) {
			postedCompany = request.getParameter("company");
		}

		if (request.getParameter("address1") != null) {
			request.setAttribute("address1", request.getParameter("address1"));
		}
		if (request.getParameter("address2") != null) {
			request.setAttribute("address2", request.getParameter("address2"));
		}
		if (request.getParameter("bemail") != null) {
			request.setAttribute("bemail", request.getParameter("bemail"));
		}
		if (request.getParameter("ccName") != null) {
			request.setAttribute("ccName", request.getParameter("ccName"));
		}

		if (request.getParameter("ccNumber") != null) {
			request.setAttribute("ccNumber", request.getParameter("ccNumber"));
		}
		// The card number is echoed under a second, StringDecoder-named attribute as well as
		// "ccNumber".
		if (request.getParameter("ccNumber") != null) {
			request.setAttribute(StringDecoder.decode(""), request.getParameter("ccNumber"));
		}
		if (request.getParameter("ccType") != null) {
			request.setAttribute("ccType", request.getParameter("ccType"));
		}
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")));
		}
		if (request.getParameter("city") != null) {
			request.setAttribute("city", request.getParameter("city"));
		}
		if (request.getParameter("company") != null) {
			// Echoes the normalized company, not the raw one, but only when a company was posted.
			request.setAttribute("company", postedCompany);
		}
		if (request.getParameter("contactFN") != null) {
			request.setAttribute("contactFN", request.getParameter("contactFN"));
		}
		if (request.getParameter("contactLN") != null) {
			request.setAttribute("contactLN", request.getParameter("contactLN"));
		}
		if (request.getParameter("contactMI") != null) {
			request.setAttribute("contactMI", request.getParameter("contactMI"));
		}
		if (request.getParameter("country") != null) {
			request.setAttribute("country", request.getParameter("country"));
		}
		if (request.getParameter("email") != null) {
			request.setAttribute("email", request.getParameter("email"));
		}
		if (request.getParameter("expMonth") != null) {
			request.setAttribute("expMonth", request.getParameter("expMonth"));
		}
		if (request.getParameter("expYear") != null) {
			request.setAttribute("expYear", request.getParameter("expYear"));
		}
		if (request.getParameter("jTitle") != null) {
			request.setAttribute("jTitle", request.getParameter("jTitle"));
		}
		if (request.getParameter("learnedHow") != null) {
			request.setAttribute("learnedHow", request.getParameter("learnedHow"));
		}
		if (request.getParameter("phone") != null) {
			request.setAttribute("phone", request.getParameter("phone"));
		}
		if (request.getParameter("secCode") != null) {
			request.setAttribute("secCode", request.getParameter("secCode"));
		}
		if (request.getParameter("state") != null) {
			request.setAttribute("state", request.getParameter("state"));
		}
		if (request.getParameter("zip") != null) {
			request.setAttribute("zip", request.getParameter("zip"));
		}

		// Without a stored license the method ends here, and the form keeps the echoed values.
		LicenseInfo aLicense = LicenseService.getInstance().getLicenseInfo();
		if (aLicense == null) {
			return;
		}

		// Each form name is paired with one LicenseInfo property. buildRequestLicense reads the
		// same parameter names into the matching setters, so a field survives a save and reload.
		// learnedHow is the exception: buildRequestLicense sets the country from a fixed value
		// instead of reading it.
		request.setAttribute("address1", aLicense.getCompanyName());
		request.setAttribute("address2", aLicense.getDescription());

		request.setAttribute("bemail", aLicense.getCustomerName());
		request.setAttribute("ccName", aLicense.getComments());

		// The stored card number is shown in full only when a new one was entered
		if (holder != null && !holder.enabled && aLicense.getLicenseCode() != null
				&& aLicense.getLicenseCode().equals(request.getParameter("ccNumber"))) {
			// holder.enabled is false only when buildRequestLicense stored a newly posted number.
			// The full number is shown only if it also equals the stored code.
			request.setAttribute(StringDecoder.decode(""), aLicense.getLicenseCode());
		} else {
			// In all other cases the stored number is masked. For example, a 16-digit code is
			// shown as 12 X characters followed by its last four digits.
			request.setAttribute(StringDecoder.decode(""), maskCardNumber(aLicense.getLicenseCode()));
		}

		// Numeric fields are turned into text by concatenation. buildRequestLicense parses ccType,
		// expMonth and expYear back with Integer.parseInt.
		request.setAttribute("ccType", "" + aLicense.getStatus());

		request.setAttribute(StringDecoder.decode(""), aLicense.getStatusLabel());
		request.setAttribute("city", aLicense.getEmail());
		request.setAttribute("company", aLicense.getSalesRep());

		request.setAttribute("contactFN", aLicense.getIpAddress());
		request.setAttribute("contactLN", aLicense.getAddress());
		request.setAttribute("contactMI", aLicense.getPurchaser());
		request.setAttribute("country", aLicense.getLicenseKey());
		request.setAttribute("email", aLicense.getPhone());
		request.setAttribute(StringDecoder.decode(""), aLicense.getExpiryCode());

		request.setAttribute("expMonth", "" + aLicense.getMonths());
		request.setAttribute("expYear", "" + aLicense.getExpiryYear());

		request.setAttribute("jTitle", aLicense.getEdition());
		request.setAttribute("learnedHow", aLicense.getCountry());

		request.setAttribute("phone", aLicense.getNotes());
		request.setAttribute("secCode", aLicense.getOrganization());
		request.setAttribute("state", aLicense.getLicenseType());

		request.setAttribute("zip", aLicense.getMachineId());

	}

	/**
	 * Prices one of three offers into the holder and shows the form. isRenewal selects a
	 * subscription, a matching request parameter selects a support-contract renewal, and anything
	 * else is a perpetual license. When applyPurchase rebuilds the form after an error, it passes
	 * the session holder back in so earlier choices are kept.
	 */
	private void configurePurchase(boolean isRenewal, RenewalState holder) {

		// A negative price means no purchase can be offered
		if (LicenseService.getInstance().getPrice(1, "", 0, "") < 0) {
			// The price of a single seat is used as a probe; a negative result turns the page into
			// the price list with an error message.
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			showPrices();
			return;
		}

		// Only a newly created holder is put into the session; a holder passed in is assumed to be
		// there already.
		if (holder == null) {
			holder = new RenewalState();
			request.getSession().setAttribute(PURCH_HOLDER_KEY, holder);
		}

		holder.renewOnExpiry = isRenewal;
		// autoRenew is true whenever the parameter is present, whatever its value.
		holder.autoRenew = request.getParameter(StringDecoder.decode("")) != null;

		if (isRenewal) {

			String planParam = request.getParameter(StringDecoder.decode(""));
			// A missing plan or seat parameter keeps the holder's previous value. A non-numeric
			// seat value makes Integer.parseInt throw NumberFormatException.
			if (planParam != null) {
				holder.planType = request.getParameter(StringDecoder.decode(""));
			}

			String seats = request.getParameter("");
			if (seats != null) {
				holder.seatCount = Integer.parseInt(request.getParameter(""));
			}

			// Populate license renewal values
			com.velronia.wefmanager.z.LicenseRenewal lr;
			lr = new com.velronia.wefmanager.z.LicenseRenewal();

			// The expiry is computed from the plan type before any price, so the form always shows
			// the date of the chosen plan.
			holder.expiryTime = lr.getExpiryMillis("", holder.planType);

			// This comparison picks the monthly labels; any other plan type gets the yearly
			// labels.
			if (holder.planType.equals("")) {

				holder.amount = LicenseService.getInstance().getPrice(holder.seatCount, "", 0, "");
				holder.plan = "Monthly";
				holder.reference = "Free";
				holder.currency = FileUtils.formatAmount(holder.amount) + StringDecoder.decode("");
				holder.email = holder.seatCount + StringDecoder.decode("");
				// Shows the price per seat: a total of 50 for 5 seats gives 10.
				holder.customer = FileUtils.formatAmount((holder.amount / holder.seatCount)) + StringDecoder.decode("");

			} else {

				holder.amount = LicenseService.getInstance().getPrice(holder.seatCount, "", 0, "");
				holder.plan = "Yearly";
				holder.reference = "Free";
				holder.currency = FileUtils.formatAmount(holder.amount) + StringDecoder.decode("");
				holder.email = holder.seatCount + StringDecoder.decode("");

				float basePrice = LicenseService.getInstance().getPrice(holder.seatCount, "", 0, "");
				// basePrice is a float, so zero seats gives Infinity, or NaN when the price is
				// also zero, rather than an exception.
				holder.customer = FileUtils.formatAmount(basePrice / holder.seatCount) + StringDecoder.decode("");
			}

			holder.licenseKey = "";
		}

		// Support contract renewal
		else if (request.getParameter(StringDecoder.decode("")) != null
				&& request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			// The seat count is reset to 0 and customer to null, so prepareForm omits the per-seat
			// attribute for the support offer.
			holder.planType = "";
			holder.seatCount = 0;
			holder.email = "Support Contract Renewal.";
			holder.amount = LicenseService.getInstance().getPrice(0, "", 0, "");
			holder.plan = "Yearly";

			holder.reference = "Support with free upgrades";
			holder.currency = FileUtils.formatAmount(holder.amount);
			holder.customer = null;

			holder.licenseKey = "";
		}

		// Perpetual license
		else {

			String useUpgradeCost = "";
			if (request.getSession().getAttribute(USE_UPGRADE_COST_KEY) != null
					&& request.getSession().getAttribute(USE_UPGRADE_COST_KEY).equals(StringDecoder.decode(""))) {
				useUpgradeCost = "";
			}

			holder.planType = "";
			holder.seatCount = 0;
			holder.email = "Perpetual license with unlimited users.";
			// useUpgradeCost goes both into the price lookup and into licenseKey, which carries it
			// forward with the holder.
			holder.amount = LicenseService.getInstance().getPrice(0, useUpgradeCost, 0, "");
			holder.plan = "One-time, with optional yearly support";

			holder.reference = "Free for 1 year";
			holder.currency = FileUtils.formatAmount(holder.amount);
			holder.customer = null;

			holder.licenseKey = useUpgradeCost;
		}

		// prepareForm reads the holder that was just filled, so it must run after the branches
		// above.
		prepareForm(holder);
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showForm() {

		prepareForm(null);
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void redisplay(RenewalState holder) {
		prepareForm(holder);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Returns masked card number
	 * 
	 * @param cardNumber
	 *            to mask
	 * @return X for all preceding digits followed by last 4 digits
	 */
	private String maskCardNumber(String cardNumber) {
		// Null or empty gives an empty string, so prepareForm never sets a null masked value.
		if (cardNumber == null || cardNumber.isEmpty()) {
			return "";
		}

		// Four characters or fewer are returned unmasked.
		if (cardNumber.length() < 5) {
			return cardNumber;
		}

		// lastFour is the start index of the last four digits. For length 16 it is 12, giving 12 X
		// characters followed by characters 12 to 15.
		int lastFour = cardNumber.length() - 4;
		String Xs = FileUtils.pad("", lastFour, 'X');
		String stars = Xs + cardNumber.substring(lastFour);
		return stars;
	}

	/**
	 * @see com.velronia.wefmanager.handler.SynaManHandler#handle()
	 */
	@Override
	public boolean handle() {

		// The superclass runs first, then the adminEmail attribute is set, so every page below can
		// use both.
		super.handle();

		// Each known command runs exactly one method. A missing or unknown command falls through
		// to handleDefault, and the method returns true in every case.
		String cmd = request.getParameter(StringDecoder.decode(""));
		request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail"));

		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));

		if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			applySerialNumber();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showPage();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			configurePurchase(false, null);
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			configurePurchase(true, null);
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showUserCount();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			applyPurchase();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showLicenseInfo();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			showForm();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			saveLicense();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			updatePurchase();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			verifyPurchase();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			startUpgradeTrial();
		} else if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
			resetLicense();
		} else {
			handleDefault();
		}

		return true;
	}

	private void loadPrices() {

		// The numbers passed to getRate select the rate to read.
		VendorRateLookup vri = new VendorRateLookup();

		// Only a positive rate replaces a price. Because the fields are static, a price loaded
		// once stays in place for later requests even if a later lookup fails.
		double mayBePerpetual = vri.getRate(28, 1);
		if (mayBePerpetual > 0d) {
			perpetualPrice = mayBePerpetual;
		}

		double mayBeUpgrade = vri.getRate(33, 1);
		if (mayBeUpgrade > 0d) {
			upgradePrice = mayBeUpgrade;
		}

		double mayBeRenewal = vri.getRate(34, 1);
		if (mayBeRenewal > 0d) {
			renewalPrice = mayBeRenewal;
		}

		LoggingFW.log(10000, LOG_TAG,
				StringDecoder.decode("") + perpetualPrice + StringDecoder.decode("") + upgradePrice + StringDecoder.decode("") + renewalPrice);
	}

	private void applyPurchase() {

		// The holder must have been stored by configurePurchase or updatePurchase earlier in the
		// session; without it the price page is shown with a session error.
		RenewalState holder = (RenewalState) request.getSession().getAttribute(PURCH_HOLDER_KEY);

		if (holder == null) {
			showSessionError();
			return;
		}

		try {
			// The company is checked before anything is saved. On failure, configurePurchase is
			// re-entered with isRenewal false and the existing holder.
			normalizeCompany();
		} catch (VelroniaException e) {
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			configurePurchase(false, holder);
			return;
		}

		// Besides building the license, this call sets holder.enabled, which prepareForm later
		// uses to decide whether to mask the card number.
		LicenseInfo aLicense = buildRequestLicense(holder);

		try {
			LicenseService.getInstance().setLicenseInfo(aLicense);
			LicenseService.getInstance().saveLicenseInfo();
		} catch (InvalidInputException e) {
			request.setAttribute("errorMsg", e.getMessage());
			configurePurchase(false, holder);
			return;
		} catch (VelroniaException e) {
			request.setAttribute("errorMsg", StringDecoder.decode("") + e.getMessage());
			configurePurchase(false, holder);
			return;
		}

		// Success only saves the license details and redisplays the form; the purchase itself is
		// made later by verifyPurchase.
		redisplay(holder);
	}

	/**
	 * Shows the configured user count, or the number of users minus one if none
	 * is configured
	 */
	private void showUserCount() {

		int userCount = AppConfig.getInstance().getIntValue("userCount", 0);
		if (userCount == 0) {
			// Example: with four users and no configured count, 3 is shown. With a single user the
			// result is 0 and the attribute below is not set.
			userCount = UserManager.getInstance().getUsers().size() - 1;
		}

		if (userCount > 0) {
			request.setAttribute(StringDecoder.decode(""), userCount + "");
		}
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showSessionError() {
		// Used when the session holder is missing; it shows the price list with an error.
		request.setAttribute("errorMsg", StringDecoder.decode(""));
		showPrices();
	}

	/**
	 * Copies the posted fields onto the stored LicenseInfo, or onto a new one when none exists.
	 * ccType, expMonth and expYear go through Integer.parseInt, so a missing or non-numeric value
	 * throws NumberFormatException, which the callers' catch blocks do not handle.
	 */
	private LicenseInfo buildRequestLicense(RenewalState holder) {

		// Start from the stored license info, if any, and apply the posted values
		LicenseInfo aLicense = LicenseService.getInstance().getLicenseInfo();
		if (aLicense == null) {
			aLicense = new LicenseInfo();
		}

		aLicense.setCompanyName(request.getParameter("address1"));
		aLicense.setDescription(request.getParameter("address2"));

		aLicense.setCustomerName(request.getParameter("bemail"));
		aLicense.setComments(request.getParameter("ccName"));

		// A posted number that starts with the fixed StringDecoder prefix is treated as the
		// displayed masked value and not stored. The enabled flag records which path was taken so
		// prepareForm can show the number correctly.
		if (request.getParameter("ccNumber") != null && !request.getParameter("ccNumber").startsWith(StringDecoder.decode(""))) {
			if (holder != null) {
				holder.enabled = false;
			}
			aLicense.setLicenseCode(request.getParameter("ccNumber"));
		} else {
			// Keep the stored card number
			if (holder != null) {
				holder.enabled = true;
			}
		}

		aLicense.setStatus(Integer.parseInt(request.getParameter("ccType")));
		aLicense.setEmail(request.getParameter("city"));

		String company = null;
		try {
			// Same fallback as prepareForm: if normalization fails, the raw company is kept.
			company = normalizeCompany();
		} catch (VelroniaException e) {
			company = request.getParameter("company");
		}

		aLicense.setSalesRep(company);

		aLicense.setIpAddress(request.getParameter("contactFN"));
		aLicense.setAddress(request.getParameter("contactLN"));
		aLicense.setPurchaser(request.getParameter("contactMI"));
		aLicense.setLicenseKey(request.getParameter("country"));
		aLicense.setPhone(request.getParameter("email"));

		aLicense.setMonths(Integer.parseInt(request.getParameter("expMonth")));
		aLicense.setExpiryYear(Integer.parseInt(request.getParameter("expYear")));
		aLicense.setEdition(request.getParameter("jTitle"));
		// The country is always set from a fixed value, never from the form.
		aLicense.setCountry(StringDecoder.decode(""));

		if (holder != null) {
			// saveLicense passes null, so the quantity stays as stored.
			aLicense.setQuantity(holder.seatCount);
		}

		aLicense.setNotes(request.getParameter("phone"));

		aLicense.setOrganization(request.getParameter("secCode"));
		aLicense.setLicenseType(request.getParameter("state"));

		aLicense.setMachineId(request.getParameter("zip"));

		return aLicense;
	}

	private void showLicenseInfo() {

		com.velronia.wefmanager.z.LicenseRenewal e;
		e = new com.velronia.wefmanager.z.LicenseRenewal();
		// An expiry of 0 means there is no subscription, and an error page is shown instead.
		long et = e.getSubscriptionExpiry(false);
		if (et == 0) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		RenewalState holder = e.loadRenewalState();

		request.setAttribute(StringDecoder.decode(""), FileUtils.formatDate(et));
		request.setAttribute("", e.getSeatCount());
		request.setAttribute(StringDecoder.decode(""), e.isAutoRenewEnabled() + "");

		request.setAttribute(StringDecoder.decode(""), e.getDaysRemaining());
		request.setAttribute(StringDecoder.decode(""), e.isRenewalDue());

		// The plan type decides which of two attributes gets a value and which gets an empty
		// string, so the page can mark the current plan.
		if (holder.planType.equals("")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Validates the configured company and serial number
	 */
	boolean validateSerial() {

		// Reads the serial and company saved by applySerialNumber and checks them with
		// LicenseService; grandFathered uses this for some license states.
		String serialNumber = AppConfig.getInstance().getStringValue("");
		String company = AppConfig.getInstance().getStringValue("company");

		return LicenseService.getInstance().isValidLicense(company, serialNumber);
	}

	private void redirectHome() {
		sendRedirect(StringDecoder.decode(""));
	}

	private void handleDefault() {

		// Grandfathered installations get the vendor-priced purchase page; all others get the
		// LicenseService price list.
		if (grandFathered()) {
			showPurchasePage();
		} else {
			showPrices();
		}
	}

	private void startUpgradeTrial() {

		com.velronia.wefmanager.z.LicenseRenewal subscr = new com.velronia.wefmanager.z.LicenseRenewal();

		// A subscription renewed within the month gets a message page, and the upgrade marker is
		// not set.
		if (subscr.isRenewedWithinMonth()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// The marker stays in the session, so later showPrices and configurePurchase calls in the
		// same session see it.
		request.getSession().setAttribute(USE_UPGRADE_COST_KEY, StringDecoder.decode(""));
		showPrices();
	}

	private String normalizeCompany() throws VelroniaException {
		String raw = request.getParameter("company");

		// The posted company is cleaned, then converted to ASCII. The conversion throws when that
		// is not possible, and each successful call logs the result.
		String fixed = FileUtils.cleanInput(raw);
		AsciiNormalizer normalizer = new AsciiNormalizer();
		fixed = normalizer.toAsciiOrThrow(fixed);
		LoggingFW.log(10000, this, StringDecoder.decode("") + fixed);

		return fixed;
	}

	private void showPage() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Lets the subscription check and renew itself, then redirects home.
	 */
	private void resetLicense() {

		com.velronia.wefmanager.z.LicenseRenewal e = new com.velronia.wefmanager.z.LicenseRenewal();
		// LicenseRenewal decides whether any renewal happens; this handler only redirects
		// afterwards.
		e.checkAndRenew();

		redirectHome();
	}

	/**
	 * Starts from the persisted RenewalState, not the session one. It applies the posted plan,
	 * seat count and auto-renew flag, then either saves the state directly when nothing is due or
	 * changed, or prices the change and shows the form. The priced holder goes into the session
	 * for applyPurchase and verifyPurchase.
	 */
	private void updatePurchase() {

		com.velronia.wefmanager.z.LicenseRenewal subScript = new com.velronia.wefmanager.z.LicenseRenewal();
		RenewalState holder = subScript.loadRenewalState();
		int seatCount = holder.seatCount; // Save for comparison below
		String currentPlanType = holder.planType; // Save for comparison below

		// licenseKey is forced to a fixed value, and a warning is logged if it held anything else.
		if (holder.licenseKey == null || !holder.licenseKey.equals("")) {
			holder.licenseKey = "";
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}

		holder.autoRenew = request.getParameter(StringDecoder.decode("")) != null;
		holder.planType = request.getParameter(StringDecoder.decode(""));
		// The seat parameter is required here; a missing or non-numeric value makes parseInt
		// throw.
		holder.seatCount = Integer.parseInt(request.getParameter(""));

		// Nothing to pay: save the state and return
		if (!subScript.isRenewalDue() && currentPlanType.equals(holder.planType) && seatCount == holder.seatCount) {
			// The old seat count and plan were saved before the posted values overwrote them,
			// which is what makes this comparison possible.
			subScript.saveRenewalState(holder);
			redirectHome();
			return;
		}

		// The current key's expiry becomes the new expiry when seats are added mid-term, so the
		// term is not extended.
		long keyValidTill = new LicenseManager2().getKeyExpiryTime(AppConfig.getInstance().getStringValue(""), true);
		if (holder.planType.equals("")) {
			float billableAmount;
			if (subScript.isRenewalDue()) {
				// Invoice for complete seat count
				holder.expiryTime = subScript.getExpiryMillis(holder.licenseKey, holder.planType);
				billableAmount = LicenseService.getInstance().getPrice(holder.seatCount, "", 0, "");
				holder.currency = FileUtils.formatAmount(billableAmount) + StringDecoder.decode("");
			} else {
				// Seats added before renewal is due are billed on the difference, priced against
				// the current subscription expiry. Going from 5 to 8 seats calls getPrice with 3.
				if (holder.seatCount > seatCount) {

					// Invoice for the added seats only
					int seatDelta = (holder.seatCount - seatCount);
					long expiry = subScript.getSubscriptionExpiry(false);
					billableAmount = LicenseService.getInstance().getPrice(seatDelta
							, ""
							, expiry
							, "");
					// confirmed makes prepareForm show product, the full price for all seats, next
					// to the smaller amount due now.
					holder.confirmed = true;
					holder.product = FileUtils.formatAmount(LicenseService.getInstance().getPrice(holder.seatCount
							, ""
							, 0, "")) + StringDecoder.decode("");
					holder.currency = FileUtils.formatAmount(billableAmount) + "";

					holder.expiryTime = FileUtils.adjustTime(keyValidTill);
				} else {
					billableAmount = LicenseService.getInstance().getPrice(holder.seatCount, "", 0, "");
					holder.currency = FileUtils.formatAmount(billableAmount) + StringDecoder.decode("");
					holder.expiryTime = subScript.getExpiryMillis(holder.licenseKey, holder.planType);
				}
			}
			holder.amount = billableAmount;

			holder.plan = "Monthly";
			holder.reference = "Free";
			holder.email = holder.seatCount + StringDecoder.decode("");
			// The per-seat figure divides the billable amount by the total seats. A charge of 30
			// for 3 added seats with 8 seats in total shows 3.75.
			holder.customer = FileUtils.formatAmount((holder.amount / holder.seatCount)) + StringDecoder.decode("");
		} else /* ------ Plan Type = yearly -------- */ {
			float billableAmount;
			if (subScript.isRenewalDue()) {
				billableAmount = LicenseService.getInstance().getPrice(holder.seatCount
						, ""
						, 0, "");

				holder.expiryTime = subScript.getExpiryMillis(holder.licenseKey, holder.planType);
				holder.currency = FileUtils.formatAmount(billableAmount) + StringDecoder.decode("");
			} else {
				if (holder.seatCount > seatCount) {
					// Invoice for the added seats only
					int seatDelta = (holder.seatCount - seatCount);
					long expiry = subScript.getSubscriptionExpiry(false);
					billableAmount = LicenseService.getInstance().getPrice(seatDelta
							, ""
							, expiry
							, "");
					holder.confirmed = true;
					holder.product = FileUtils.formatAmount(LicenseService.getInstance().getPrice(holder.seatCount
							, ""
							, 0, "")) + StringDecoder.decode("");
					holder.currency = FileUtils.formatAmount(billableAmount) + "";
					holder.expiryTime = FileUtils.adjustTime(keyValidTill);
				} else {
					billableAmount = LicenseService.getInstance().getPrice(holder.seatCount
							, ""
							, 0, "");
					holder.currency = FileUtils.formatAmount(billableAmount) + StringDecoder.decode("");

					holder.expiryTime = subScript.getExpiryMillis(holder.licenseKey, holder.planType);
				}
			}
			holder.amount = billableAmount;

			holder.plan = "Yearly";
			holder.reference = "Free";
			holder.email = holder.seatCount + StringDecoder.decode("");

			// Unlike the monthly branch, the yearly per-seat figure uses the full price for all
			// seats, not the billable amount.
			float yearlyPrice = LicenseService.getInstance().getPrice(holder.seatCount
					, ""
					, 0, "");
			holder.customer = FileUtils.formatAmount(yearlyPrice / holder.seatCount) + StringDecoder.decode("");
		}

		// The holder is stored before the form is shown; applyPurchase and verifyPurchase read it
		// from here.
		request.getSession().setAttribute(PURCH_HOLDER_KEY, holder);
		prepareForm(holder);
		dispatchToJsp(StringDecoder.decode(""));
	}

	// ====================================================================================
	// Admin Functions
	// ====================================================================================

	/**
	 * Indicates if this installation is grandfathered. The result is evaluated once
	 * and stored in the "flags" configuration value.
	 * 
	 * @return true if grandfathered
	 */
	public boolean grandFathered() {

		boolean hadActiveLicense;

		long oldFlags = AppConfig.getInstance().getLongValue("flags", 0);
		long newFlags;

		// Bit 1 marks an installation already found eligible; bit 2 marks one evaluated and found
		// not eligible.
		boolean eligibleForUpgrade = Bits.containsBits(oldFlags, 1L);
		boolean alreadyEvaluated = Bits.containsBits(oldFlags, 2L);

		// The license is evaluated only while neither bit is set. After a successful save, one of
		// the bits is present and later calls skip the evaluation.
		if (!alreadyEvaluated && !eligibleForUpgrade) {

			LicenseManager2 lic2 = new LicenseManager2();
			int trialUsage = lic2.evaluateLicenseStatus(false);

			// A status of 2 counts as an active license directly. Other statuses above 1, except
			// 100, are checked through validateSerial, and every remaining status means no active
			// license.
			if (trialUsage > 1 && (trialUsage != 100)) {
				if (trialUsage == 2) {
					LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
					hadActiveLicense = true;
				} else {
					LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
					hadActiveLicense = validateSerial();
					LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + hadActiveLicense);
				}
			} else {
				LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
				hadActiveLicense = false;
			}

			// Adds bit 1 or bit 2 depending on the outcome. Starting from 0, the saved flags
			// become 1 or 2.
			newFlags = Bits.setBits(oldFlags, (hadActiveLicense ? 1 : 2));
			try {
				LoggingFW.log(20000, this, StringDecoder.decode("") + oldFlags + StringDecoder.decode("") + newFlags);
				AppConfig.getInstance().setConfigValue("flags", "" + newFlags, (short) 2);
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}

			if (hadActiveLicense) {
				return true;
			}
		}

		// In the evaluation branch eligibleForUpgrade is false here, so only an active license
		// found just now returns true.
		return eligibleForUpgrade;
	}

	// ====================================================================================
	// License Management Functions
	// ====================================================================================

	/**
	 * Saves the submitted license details
	 */
	private void saveLicense() {

		// A null holder leaves the quantity and the enabled flag untouched.
		LicenseInfo aLicense = buildRequestLicense(null);

		try {
			LicenseService.getInstance().setLicenseInfo(aLicense);
			LicenseService.getInstance().saveLicenseInfo();
			// The redirect happens only after both the set and the save succeed.
			redirectHome();
		} catch (InvalidInputException e) {
			request.setAttribute("errorMsg", e.getMessage());
			// On failure the form attributes are refilled without a holder, so the stored card
			// number is masked.
			prepareForm(null);
			return;
		} catch (VelroniaException e) {
			request.setAttribute("errorMsg", StringDecoder.decode("") + e.getMessage());
			prepareForm(null);
			return;
		}
	}

	private void verifyPurchase() {

		// The holder is expected in the session from updatePurchase or configurePurchase.
		RenewalState holder = (RenewalState) request.getSession().getAttribute(PURCH_HOLDER_KEY);
		if (holder == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			showSessionError();
			return;
		}

		com.velronia.wefmanager.z.LicenseRenewal lr = new com.velronia.wefmanager.z.LicenseRenewal();
		// The state is persisted before the purchase is attempted, so it is kept even if the
		// purchase fails.
		lr.saveRenewalState(holder);

		if (LoggingFW.isDebugEnabled(LOG_TAG)) {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode("") + holder.describe());
		}

		// A null status is treated as a failed purchase.
		TransferStatus ts = lr.purchaseLicense(holder);

		if (ts == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			showPrices();
			return;
		}

		// A getMaxRetries value of 1 is treated as success. Any other value shows the status
		// description on the price page.
		if (ts.getMaxRetries() == 1) {
			LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
			redirectHome();
		} else {
			LoggingFW.log(30000, LOG_TAG, StringDecoder.decode("") + ts.getDescription());
			request.setAttribute("errorMsg", StringDecoder.decode("") + ts.getDescription());
			showPrices();
		}
	}

	// ====================================================================================
	// License Serial Number Functions
	// ====================================================================================

	/**
	 * Validates the serial number and applies it if it is accepted.
	 */
	private void applySerialNumber() {

		String serial = request.getParameter("");
		String company = request.getParameter(StringDecoder.decode(""));

		LicenseManager2 lic = new LicenseManager2();
		// A quantity above zero means the key was accepted for the posted company.
		int qty = lic.validateKey(serial, company, 0);

		if (qty > 0) {
			try {
				// The company and serial are saved and LicBean is refreshed before the forward, so
				// the next page sees the new license.
				AppConfig.getInstance().setConfigValue("company", company, (short) 1);
				AppConfig.getInstance().setConfigValue("", serial, (short) 1);
				AppConfig.getInstance().saveConfig();
				LicBean.getInstance().update();
				worker.forward(StringDecoder.decode(""), request, response);
			} catch (InvalidInputException e) {
				displayError(StringDecoder.decode(""), SERIAL_ERROR_MSG);
			}
		} else {
			displayError(StringDecoder.decode(""), SERIAL_ERROR_MSG);
		}
	}

	// ====================================================================================
	// License Prices Functions
	// ====================================================================================

	private void showPrices() {

		String useUpgradeCost = "";
		// Same marker check as in configurePurchase, so both pages pass the same second argument
		// to getPrice.
		if (request.getSession().getAttribute(USE_UPGRADE_COST_KEY) != null
				&& request.getSession().getAttribute(USE_UPGRADE_COST_KEY).equals(StringDecoder.decode(""))) {
			useUpgradeCost = "";
		}

		// Two LicenseService prices are shown: the seat-count-0 price used for the perpetual
		// offer, and the price of one seat.
		float upgradeCost = LicenseService.getInstance().getPrice(0, useUpgradeCost, 0, "");
		float costPerSeat = LicenseService.getInstance().getPrice(1, "", 0, "");

		// This local upgradePrice hides the static field of the same name inside this method.
		String upgradePrice = FileUtils.formatAmount(upgradeCost);
		String monthlyRate = FileUtils.formatAmount(costPerSeat);

		request.setAttribute(StringDecoder.decode(""), upgradePrice);
		request.setAttribute(StringDecoder.decode(""), monthlyRate);

		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showPurchasePage() {

		String defaultValue = StringDecoder.decode("");

		String prefix = StringDecoder.decode("");
		String siteLocation = getPageUrlHost() + StringDecoder.decode("") + worker.getContextPath() + StringDecoder.decode("");

		// Loads the vendor rates into the static fields before they are read below.
		loadPrices();

		// Any price still not positive, including the initial -1, is shown as defaultValue.
		if (upgradePrice > 0d) {
			request.setAttribute(StringDecoder.decode(""), FileUtils.formatAmount(upgradePrice));
		} else {
			request.setAttribute(StringDecoder.decode(""), defaultValue);
		}

		if (renewalPrice > 0d) {
			request.setAttribute(StringDecoder.decode(""), FileUtils.formatAmount(renewalPrice));
		} else {
			request.setAttribute(StringDecoder.decode(""), defaultValue);
		}

		if (perpetualPrice > 0d) {
			request.setAttribute(StringDecoder.decode(""), FileUtils.formatAmount(perpetualPrice));
		} else {
			request.setAttribute(StringDecoder.decode(""), defaultValue);
		}

		request.setAttribute(StringDecoder.decode(""), prefix + StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), prefix + StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), prefix + StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		// siteLocation combines the page host and the servlet context path.
		request.setAttribute(StringDecoder.decode(""), siteLocation);

		request.setAttribute("", LicBean.getInstance().getLicType());

		LoggingFW.log(10000, LOG_TAG, StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
}
