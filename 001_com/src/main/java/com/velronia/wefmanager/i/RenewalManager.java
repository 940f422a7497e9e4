package com.velronia.wefmanager.i;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.licensing.LicenseStatus;
import com.velronia.licensing.OrderRequest;
import com.velronia.licensing.SpgSettings;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.handler.Buy;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.AlertNotifier;
import com.velronia.wefmanager.util.EmailSender;
import com.velronia.wefmanager.util.LicenseChecker;
import com.velronia.wefmanager.util.SupportExpiryTask;
import com.velronia.wefmanager.util.UpdateChecker;

import java.util.Calendar;
import java.util.Date;

/**
 * This class is the centralized place for all license renewal related operations.
 */
public class RenewalManager {

	/**
	 * Indicates whether the license is activated or not.  Returns
	 * 1 if activated or grandfathered, 2 otherwise.
	 */
	public int getLicenseStatus() {
		long flag = AppConfig.getInstance().getLongValue("flags", 0);
		boolean activated = BitUtils.hasBits(flag, 1);
		boolean recentlyActivated = BitUtils.hasBits(flag, 2);
		if (!activated && !recentlyActivated)
			return new Buy().grandFathered() ? 1 : 2;
		return activated? 1: 2;
	}
	
	/**
	 * Indicates whether the license was renewed in the last 30 days
	 * Returns true if yes, false otherwise. 
	 */
	public boolean wasRecentlyRenewed(){
		if (isActivated())
			return false;
		if (LicBean.getInstance().getLicType() != 3)
			return false;
		return UpdateChecker.getInstance().getExpiry(false) > System.currentTimeMillis() - 30 *24 *60*60000L;
	}
	
	/**
	 * Gets the next renewal time in milliseconds. Returns 0 if the product
	 * is not activated.
	 */
	public long getNextRenewalTime(boolean force) {
		if (isActivated() == false)
			return 0;
		return new LicenseChecker().getExpiryMillis(AppConfig.getInstance().getStringValue(""), force);
	}

	/**
	 * Indicates whether the current license has run out (or there is none)
	 */
	public boolean isExpired() {
		return getNextRenewalTime(false) < System.currentTimeMillis();
	}

	/**
	 * Indicates whether the watcher product is activated or not
	 */
	public boolean isActivated() {
		return BitUtils.hasBits(AppConfig.getInstance().getLongValue("flags", 0), 8);
	}

	/**
	 * This method calls SPG and gets license with the given discount.
	 * 
	 * <p>This method doesn't check anything, it renews at will
	 * and extends the license expiration date automatically.</p>
	 * 
	 * @return 1 if successful 2 if failure
	 */
	private int renewWithDiscount(int discount) {
		// Build the request
		RenewalRequest rr = buildRequest();
		if (rr.licenseModel.equals("") || rr.licenseModel.equals(""))
			rr.licenseModel = "";
		rr.amount = SpgSettings.getInstance().lookupPrice(
				rr.userCount, rr.licenseModel, 0L, rr.edition);
		if (rr.amount <= 0.0f){
			LoggingFW.log(40000, this, unnamed.I.C(""));
			sendFailureEmail(unnamed.I.C(""));
			return 2;
		}
		
		// Apply discount if needed, but don't discount anything beyond 0
		// and don't discount more than 100%
		if (discount > 0 && discount < 100) 
			rr.amount -= (rr.amount * discount / 100f);
		
		// Start time
		rr.expiryTime = computeNextBillingDate(rr.licenseModel, rr.edition);
		
		String newDate = FileUtil.formatDate(rr.expiryTime);
		LoggingFW.log(10000, this, unnamed.I.C("")+newDate);
		
		// Submit the new request
		LicenseStatus status = submitLicenseRequest(rr);
		if (status == null) {
			sendFailureEmail(unnamed.I.C(""));
			return 2;
		}
		
		// All good!
		if (status.getAttempts() == 1){
			sendRenewalEmail(status.getCheckedTime(), status.getExpiryTime(), status.getToken());
			
			// Update the support expiration
			SupportExpiryTask.getInstance().postponeVerification();
			SupportExpiryTask.getInstance().runScheduledTask(false);
			
			return 1;

		// Any error
		} else {
			if (status.getAttempts() == -1)
				sendFailureEmail(unnamed.I.C(""));
			else if (status.getAttempts() == 2)
				sendFailureEmail(unnamed.I.C(""));
			else if (status.getAttempts() == 3)
				sendFailureEmail(unnamed.I.C(""));
			else if (status.getAttempts() == 4)
				sendFailureEmail(status.getServerMessage());
		}
		
		return 2;
	}


	/**
	 * Checks whether a renewal is due
	 */
	public boolean isRenewalDue() {
		if (isActivated())
			return false;
		if (LicBean.getInstance().getLicType() != 3)
			return false;
		long expTime = UpdateChecker.getInstance().getExpiry(false);
		
		long now = System.currentTimeMillis();
		long fiveDaysAgo = now - 5*24*60*60*1000L; 	// 5 days ago
		long threeDaysLater = now + 3*24*60*60*1000L;	// 3 days later

		if (fiveDaysAgo < expTime && expTime < threeDaysLater)
			return true;
		
		return false;
	}

	/**
	 * Days remaining
	 */
	public int getDaysRemaining() {
		long expTime = getNextRenewalTime(false);
		if (expTime < System.currentTimeMillis())
			return 0;
		return (int) FileUtil.daysUntil(new Date(expTime));
	}

	/**
	 * This method will submit an L.R. (license request). It will return null if 
	 * something bad happens. Otherwise it will update the config 
	 * in case of success and return a LicenseStatus object regardless.
	 */
	public LicenseStatus submitLicenseRequest(RenewalRequest rr) {

		// Gather inputs
		String company = AppConfig.getInstance().getStringValue("company", unnamed.I.C("")).trim();
		String email = AppConfig.getInstance().getStringValue("", unnamed.I.C("")).trim();
		
		String description;
		int userCount; 
		float amount; 	String currency;
		long endDate;

		if (rr.active) {
			description = isProEdition() ? unnamed.I.C("") + rr.userCount + unnamed.I.C("") : unnamed.I.C("") + rr.userCount + unnamed.I.C("");
			userCount = rr.userCount;
			amount = rr.amount;
			endDate = rr.expiryTime;
			currency = "";
		} else {
			description = unnamed.I.C("");
			userCount = AppConfig.getInstance().getIntValue("userCount", 0);
			endDate = FileUtil.addMonth(System.currentTimeMillis());
			amount = rr.amount;
			currency = "";
		}
		
		if (amount <= 0f){
			LoggingFW.log(40000, this, unnamed.I.C("")+amount);
			return null;
		}
		
		OrderRequest request = new OrderRequest(company, email, userCount, amount, currency, rr.expiryTime, endDate);
		request.setNote(description);
		request.setQuantity(1);
		
		LicenseStatus ls = SpgSettings.getInstance().submit(request);

		if (ls == null)
			return null;
		
		// Response
		if (ls.getAttempts() == 1) {
			try {

				// Update the config file
				AppConfig.getInstance().setConfigValue("company", ls.getProduct(), (short) 1);
				AppConfig.getInstance().setConfigValue("", ls.getPayload(), (short) 1);
				AppConfig.getInstance().setConfigValue("userCount", ls.getLevel() + "", (short) 2);
				LicBean.getInstance().resetLic();
				AppConfig.getInstance().saveConfig();

				// Update the users since there is a possibility that the count has changed
				if (ls.getLevel() > 0)
					UserManager.getInstance().reloadXML();

			} catch (InvalidInputException e){
				LoggingFW.log(40000, this, unnamed.I.C("")+e.getMessage());
			}
		}
		
		return ls;
	}
	
	
	/**
	 * Returns the user count and the edition
	 */
	public RenewalRequest buildRequest() {
		RenewalRequest rr = new RenewalRequest();

		long flags = AppConfig.getInstance().getLongValue("flags", 0);
		rr.registered = BitUtils.hasBits(flags, 4);
		rr.active = BitUtils.hasBits(flags, 8);
		if (BitUtils.hasBits(flags, 16))
			rr.edition = "";
		else
			rr.edition = "";
		
		rr.licenseModel = AppConfig.getInstance().getStringValue("licModel");
		rr.userCount = AppConfig.getInstance().getIntValue("userCount", 0);
		
		return rr;
	}

	/**
	 * Returns the license model of the saved request
	 */
	public String getLicenseType() {
		return buildRequest().licenseModel;
	}

	/**
	 * Returns the edition of the saved request
	 */
	public String getLicenseLevel() {
		return buildRequest().edition;
	}

	/**
	 * Drops the saved request: not registered, not active, no license model
	 */
	public void reset() {
		RenewalRequest rr = new RenewalRequest();
		rr.licenseModel = "";
		saveLicense(rr);
	}

	/**
	 * Returns true if the current version is a pro edition
	 */
	public boolean isProEdition() {
		long flags = AppConfig.getInstance().getLongValue("flags", 0);
		return BitUtils.hasBits(flags, 16);
	}
	
	/**
	 * Send renewal email that outlines the details of the successful renewal
	 */
	private void sendRenewalEmail(long checkedTime, long expiryTime, String token) {
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		String subject = unnamed.I.C("");
		String registered = isActivated()? unnamed.I.C(""): unnamed.I.C("");
		String message = AlertNotifier.getInstance().buildHeader();
		message += unnamed.I.C("")+registered+unnamed.I.C("");
		message += unnamed.I.C("");
		message += unnamed.I.C("")+NetworkUtil.getHostName2()+"\r\n";
		message += unnamed.I.C("")+token+"\r\n";
		if (isActivated())
			message += unnamed.I.C("")+FileUtil.formatDateTime(checkedTime);
		else
			message += unnamed.I.C("")+FileUtil.formatDateTime(expiryTime);
		new EmailSender().sendAdminQuietly(adminEmail, subject, message);
	}

	/**
	 * Runs the daily renewal check.
	 * 
	 * @return -1 if nothing was checked, 1 or 2 for the result of a grace
	 * period renewal, 3 otherwise
	 */
	public int runRenewalCheck() {
		// Don't run unless the product is registered
		if (!isRegistered())
			return -1;
		
		// No need to proceed if the product is already activated
		if (getLicenseStatus() != 2)
			return -1;

		// Proceed only if it is past the renewal hour of the day
		if (!isPastRenewalHour())
			return -1;
		
		// Renew with no discount if we are in the grace period
		if (isInGracePeriod())
			return renewWithDiscount(0);

		// If renewal is due we start auto renewing
		if (isRenewalDue()) {
			int discount = 0;			
			// If got early bird, then pass in a 10% discount
			if (UpdateChecker.getInstance().getExpiry(false) > System.currentTimeMillis())
				discount = 10;
			renewWithDiscount(discount);
		}
		
		return 3;
	}
	
	/**
	 * Save the returned status to the configuration
	 */
	public void saveLicense(RenewalRequest ls) {
		long newFlags = 0;
		
		// Get the existing flags
		long flags = AppConfig.getInstance().getLongValue("flags", 0);

		// Modify the flags
		newFlags = ls.registered ? BitUtils.setBits(flags, 4) : BitUtils.clearBits(flags, 4);
		newFlags = ls.active ? BitUtils.setBits(newFlags, 8) : BitUtils.clearBits(newFlags, 8);
		if (ls.active)
			newFlags = ls.edition.equals("") ? BitUtils.setBits(newFlags, 16) : BitUtils.clearBits(newFlags, 16);
		
		// Save flags and other values
		try {
			
			AppConfig.getInstance().setConfigValue("licModel", ls.licenseModel, (short) 1);
			AppConfig.getInstance().setConfigValue("flags", newFlags + "", (short) 2);
			AppConfig.getInstance().saveConfig();
		
		} catch (InvalidInputException e){
			LoggingFW.log(40000, this, unnamed.I.C("")+e.getMessage());
		}
		
	}
	
	/**
	 * This method makes it easy to send failure emails
	 */
	private void sendFailureEmail(String errorMsg) {
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		String subject = unnamed.I.C("");
		String registered = isActivated() ? unnamed.I.C(""): unnamed.I.C("");
		String message = AlertNotifier.getInstance().buildHeader();
		message += unnamed.I.C("")+registered+unnamed.I.C("");
		message += unnamed.I.C("");
		message += unnamed.I.C("")+NetworkUtil.getHostName2()+"\r\n";
		message += unnamed.I.C("")+errorMsg;
		
		new EmailSender().sendAdminQuietly(adminEmail, subject, message);
	}

	/**
	 * Determines if it is the hour of the day at which we have to start checking
	 * for renewal
	 */
	boolean isPastRenewalHour() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 8);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		return System.currentTimeMillis() > cal.getTimeInMillis();
	}

	/**
	 * Returns the next billing date, counted from the current expiry or from
	 * now if the expiry has already passed.
	 * 
	 * @param licModel the license model
	 * @param option the edition, which selects the billing period
	 * @return the next billing date in milliseconds, or 0
	 */
	public long computeNextBillingDate(String licModel, String option) {
		if (licModel.equals("") 
		||	licModel.equals("")
		||  licModel.equals(""))
			return 0;
		
		// Day zero is the current expiry
		long dayZero = new LicenseChecker().getExpiryMillis(AppConfig.getInstance().getStringValue(""), false);
		
		// If the expiry has already gone by, we simply set day zero to today
		if (dayZero < System.currentTimeMillis())
			if (option.equals(""))
				return FileUtil.endOfDay(FileUtil.addYear(System.currentTimeMillis()));
			else
				return FileUtil.endOfDay(FileUtil.addMonth(System.currentTimeMillis()));

		// Day zero is the current expiry
		if (option.equals(""))
			return FileUtil.endOfDay(FileUtil.addYear(dayZero));
		else
			return FileUtil.endOfDay(FileUtil.addMonth(dayZero));
	}

	/**
	 * This method will return the user count based on the 
	 * state of the the config file.
	 */
	public int getUserCount() {
		if (!isActivated())
			return 0;
		return AppConfig.getInstance().getIntValue("userCount", 0);
	}

	/**
	 * Determines whether the product is registered or not
	 */
	public boolean isRegistered() {
		long flags = AppConfig.getInstance().getLongValue("flags", 0);
		return BitUtils.hasBits(flags, 4);
	}

	/**
	 * If we are in the grace period we return true. Those not activated
	 * return false.
	 */
	public boolean isInGracePeriod() {
		if (isActivated() == false)
			return false;
		
		// Indicates we are getting close
		long daysBefore = isProEdition() ? 3 : 5;
		
		// Check if we are in the grace period
		if (getDaysRemaining() <= daysBefore)
			return true;
		
		return false;
	}

}
