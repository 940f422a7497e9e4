package com.velronia.wefmanager.renewal;

import com.velronia.spg.ProductInfo;
import com.velronia.spg.PurchaseHolder;
import com.velronia.spg.VelroniaPaymentGateway;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.BitMath;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.NetworkUtils;
import com.velronia.wefmanager.auth.AlertManager;
import com.velronia.wefmanager.auth.CompanyInfo;
import com.velronia.wefmanager.auth.EmailSender;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.auth.LicenseChecker2;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.web.CheckoutServlet;
import com.velronia.crypto.AppCheckedException;

import java.util.Calendar;
import java.util.Date;

import unnamed.StringDecoder;

/**
 * @category Class contains logic that determines when a renewal should be 
 * attempted, and the renewal itself. The renewal is purchased through the 
 * payment gateway.
 */
public class LicenseRenewal {
	
	/** Hour in 24-hour format after which checks are performed */
	private static final int HOUR_RENEW = 8;
	
	/** Days before expiration within which a limited license is renewed */
	private static final int DAYS_BEFORE_EXPIRY = 3;
	
	/** Days before expiration within which any other license is renewed */
	private static final int DAYS_PAST_DUE = 5;
	
	
		
	/** 
	 * @category SIMPLE GET
	 * @return If license level may be automatically renewed 
	 */
	public boolean isRenewable() {
		long flags = SettingsRegistry.getInstance().getLongWithDefault("flags", 0L);
		return (BitMath.containsLong(flags, 4L)); 		
	}
	
	/** 
	 * @category LOGIC - SIMPLE
	 * Send notice that renewal has succeeded 
	 */
	private void sendLicenseEmail(long expiration, long suppExpiration, String receipt) {
		String adminEmail = SettingsRegistry.getInstance().getString("adminEmail");
		
		String subject = StringDecoder.decode("");
		
		String prodName;
		if (isCompany()) {
			prodName = StringDecoder.decode("");
		} else {
			prodName = StringDecoder.decode("");
		}
		
		String body = AlertManager.getInstance().buildHeader();
			
		body = body + StringDecoder.decode("") + prodName + StringDecoder.decode("");
		body = body + StringDecoder.decode("");
		body = body + StringDecoder.decode("") + NetworkUtils.getLocalHostName() + "\r\n"; 
		body = body + StringDecoder.decode("") + receipt + "\r\n";
			
		if (isCompany())
			body = body + StringDecoder.decode("") + FileUtils.formatDate(expiration);
		else
			body = body + StringDecoder.decode("") + FileUtils.formatDate(suppExpiration);
		
		new EmailSender().sendToAdminOnce(adminEmail, subject, body);
	}

	
	/** 
	 * @category LOGIC - MODERATE
	 * @purpose Counts the next renewal from the current expiration date, or from today if the 
	 *   license has already expired 
	 * @return When to try renewing for the given license model and deployment mode; 0 if the 
	 *   model is not renewed 
	 */
	public long getNextRenewal(String licenseModel, String deployMode) {
		if (!licenseModel.equals(StringDecoder.decode("")) && !licenseModel.equals("") &&
			!licenseModel.equals(StringDecoder.decode(""))) {
			
			long exp = new LicenseChecker().parseExpiry(SettingsRegistry.getInstance().getString(""), false);
			
			if (exp < System.currentTimeMillis()) { 			
				// License expired, count from today
				if (deployMode.equals(""))
					return FileUtils.normalizeDate(FileUtils.nextTermDate(System.currentTimeMillis()));
				
				return FileUtils.normalizeDate(FileUtils.nextSupportDate(System.currentTimeMillis()));
			}
			
			long base;
			if (deployMode.equals(""))
				base = FileUtils.nextTermDate(exp);
			else 
				base = FileUtils.nextSupportDate(exp);
			
			return FileUtils.normalizeDate(base);
		}

		return 0L;
	}

	
	/** 
	 * @category CHECKER
	 * 
	 * @return If expiration is near and we must kick off an automatic renewal 
	 */
	public boolean isInGracePeriod() {
		// Grace period only applies to company licenses 		
		if (!isCompany())
			return false;

		int daysPast = getDaysRemaining();
		return (daysPast <= ((isLimited()) ? DAYS_BEFORE_EXPIRY : DAYS_PAST_DUE));
	}

	
	/** 
	 * @category PRIVATE - PRO ACTION 
	 * @purpose Renew the license, applying the given discount in percent 
	 * @return 1 on success, 2 on failure 
	 */
	private int renewLicense(int discount) {
		ServerSettings newConfig = loadState();
		
		if (newConfig.path.equals(StringDecoder.decode("")) || 
				newConfig.path.equals(StringDecoder.decode(""))) {
			newConfig.path = "";
		}
		
		newConfig.version = VelroniaPaymentGateway.getInstance().getCost(newConfig.port, newConfig.path, 0, newConfig.host);
		if (newConfig.version <= 0) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			sendNotice(StringDecoder.decode(""));
			return 2;
		}
		if (discount > 0 && discount < 100)
			newConfig.version -= (newConfig.version * discount / 100.0F);
		
		newConfig.timeoutMs = getNextRenewal(newConfig.path, newConfig.host);		
		String nextDate = FileUtils.formatDate(newConfig.timeoutMs);
		
		LoggingFW.log(10000, this, StringDecoder.decode("") + nextDate);

		ProductInfo resp = purchaseLicense(newConfig);
		
		if (resp == null) {
			sendNotice(StringDecoder.decode(""));
			return 2;
		} else {
			if (resp.getStatus() == 1) {
				sendLicenseEmail(resp.getExpirationDate(), resp.getSuppExpDate(), resp.getReceiptNum());
				new LicenseChecker().saveRegistration();
				CompanyInfo.getInstance().configChanged(false);

				return 1;
			} else if (resp.getStatus() == -1) {
				sendNotice(StringDecoder.decode(""));
			} else if (resp.getStatus() == 2) {
				sendNotice(StringDecoder.decode(""));
			} else if (resp.getStatus() == 3) {
				sendNotice(StringDecoder.decode(""));
			} else if (resp.getStatus() == 4) {
				sendNotice(resp.getMessage());
			}
		}
		
		return 2;
	}
	
	
	/**
	 * @category, CHECKER - EASY 
	 * @return If this is not a company license, the license level is 3 and the expiry lies 
	 *    between 5 days ago and 3 days from now 
	 */
	public boolean isExpiringSoon() {
		// If the edition is a company edition, return false
		if (isCompany())
			return false;
		
		// Only license level 3 applies  
		if (LicenseLimits.getInstance().getLevel() != 3)
			return false;

		long exp = LicenseChecker2.getInstance().getExpiry(false);
		long lowDate70 	= System.currentTimeMillis() - (5 * 24L * 60L * 60L * 1000L);
		long highDate70 = System.currentTimeMillis() + (3 * 24L * 60L * 60L * 1000L);
		
		if (lowDate70 < exp && exp < highDate70)
			return true;
		
		return false;
	}
	

	
	/** 
	 * @category CHECKER - EASY 
	 * @return If the clock is in the range [8 A.M - Midnight]  
	 */
	boolean isAfterRenewHour() {
		Calendar currTime 	= Calendar.getInstance();
		currTime.set(Calendar.HOUR_OF_DAY, HOUR_RENEW);
		currTime.set(Calendar.MINUTE, 0);
		currTime.set(Calendar.SECOND, 0);

		if (System.currentTimeMillis() > currTime.getTimeInMillis())
			return true;
		else
			return false;
	}
	
			
	/** 
	 * @category GET - EASY 
	 * @return Days until the license expires. If the date has already passed, return 0
	 */
	public int getDaysRemaining() {
		long exp = getExpiration(false);
		if (exp < System.currentTimeMillis())
			return 0;
		
		return (int) FileUtils.dayDifference(new Date(), new Date(exp));
	}

		
	/** 
	 * @param expired Passed on to the expiry parser
	 * 
	 * @category GET- EASY 
	 * @return License expiration in milliseconds, 0 if this is not a company license  
	 */
	public long getExpiration(boolean expired) {
		if (!isCompany())
			return 0L;
		
		long exp = new LicenseChecker().parseExpiry(
				SettingsRegistry.getInstance().getString(""), 
				expired);
		return exp;
	}
	
	
	/** 
	 * @category CHECKER - EASY 
	 * @return License type, 1 or 2 
	 */
	public int getLicenseType() {
		long flags = SettingsRegistry.getInstance().getLongWithDefault("flags", 0L);
		boolean expired = BitMath.containsLong(flags, 1L);
		boolean used = BitMath.containsLong(flags, 2L);
		
		if (expired || used) {
			if (expired)
				return 1;
			else
				return 2;
		} else {
			CheckoutServlet check = new CheckoutServlet();
			if (check.isEligibleForTrial())
				return 1;
			else
				return 2;
		}				
	}
		
	
	/** 
	 * @category SEND NOTICE - MODERATE
	 * @purpose Notify admin of a renewal problem  
	 */
	private void sendNotice(String mail) {		
		String adminEmail = SettingsRegistry.getInstance().getString("adminEmail");
		
		String subject = StringDecoder.decode("");
		
		String prodName;
		if (isCompany()) 
			prodName = StringDecoder.decode("");
		else
			prodName = StringDecoder.decode("");
			
		String body = AlertManager.getInstance().buildHeader(); 
		body = body + StringDecoder.decode("") + prodName;
		body = body + StringDecoder.decode("") + StringDecoder.decode("");
		body = body + StringDecoder.decode("") + NetworkUtils.getLocalHostName() + "\r\n";
		
		body = body + StringDecoder.decode("") + mail;
		
		new EmailSender().sendToAdminOnce(adminEmail, subject, body); 
	}

	
	/**
	 * @category, SIMPLE GET - EASY 
	 * @purpose Read the renewal state from the settings 
	 */
	public ServerSettings loadState() {
		ServerSettings out = new ServerSettings();
		long flags = SettingsRegistry.getInstance().getLongWithDefault("flags", 0L);
		
		out.debug = BitMath.containsLong(flags, 4L);
		out.secure = BitMath.containsLong(flags, 8L);
		
		if (BitMath.containsLong(flags, 16L))
			out.host = "";
		else
			out.host = "";
		
		out.path = SettingsRegistry.getInstance().getString("licModel");
		out.port = SettingsRegistry.getInstance().getIntWithDefault("userCount", 0);
		
		return out;
	}
	
	
	/** 
	 * @category PRO ACTION 
	 * @purpose Purchase license online
	 */
	public ProductInfo purchaseLicense(ServerSettings cfg) {
		PurchaseHolder params = null;
		
		String company = SettingsRegistry.getInstance().getValueOr(
				"company", 
				StringDecoder.decode("")).trim();
		
		String key = SettingsRegistry.getInstance().getValueOr(
				"", 
				StringDecoder.decode("")).trim();
		
		if (cfg.secure) {
			int userCount = cfg.port;
			String db = null;
			
			if (isLimited()) {
				db = StringDecoder.decode("") + userCount + StringDecoder.decode("");  
			} else {
				db = StringDecoder.decode("") + userCount + 
					StringDecoder.decode("");
			}

			float cost = (float) cfg.version;
			long supportExpiration = cfg.timeoutMs; 
			
			params = new PurchaseHolder(
					company, 
					key, 
					userCount,
					cost, 
					"", 
					cfg.timeoutMs, 
					supportExpiration );
			
			params.setDescription(db);
		} else {
			int userCount = SettingsRegistry.getInstance().getIntWithDefault(
					"userCount", 0);
			
			long expiration = cfg.timeoutMs;
			long supportExpiration = FileUtils.nextSupportDate(System.currentTimeMillis());
			float cost = (float) cfg.version; 
			String outMsg = "";
			
			params = new PurchaseHolder(
					company, 
					key, 
					userCount,
					cost, 
					outMsg, 
					expiration, 
					supportExpiration);
			
			params.setDescription(StringDecoder.decode(""));
		}
	
		if (cfg.version <= 0) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + cfg.version);
			return null;
		}
		
    	params.setAuthType(1);
		ProductInfo info = VelroniaPaymentGateway.getInstance().purchase(params);
		if (info == null)
			return null;
		
		if (info.getStatus() == 1) {
			try {
				// Record the license details 
				SettingsRegistry.getInstance().setIfAbsent("company", info.getCompanyName(), (short) 1);
				SettingsRegistry.getInstance().setIfAbsent("", info.getSerialNumber(), (short) 1);
				SettingsRegistry.getInstance().setIfAbsent("userCount", "" + info.getLicenseCount(), (short) 2);
				
				LicenseLimits.getInstance().refresh();
				SettingsRegistry.getInstance().save();
					
				if (info.getLicenseCount() > 0)
					LicenseCatalog.getInstance().reload();
			} catch (AppCheckedException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		} 

		return info;		
	}
	
	
	/** 
	 * @category SIMPLE GET
	 * @return If the company license flag is set 
	 */
	public boolean isCompany() {
		long flags = SettingsRegistry.getInstance().getLongWithDefault("flags", 0L);
		return (BitMath.containsLong(flags, 8L)); 
	}
	
	
	/** 
	 * @category, GET - EASY 
	 * @return Number of users licensed for. Zero if this is <b>not</b> a company license  
	 */
	public int getUserCount() {
		if (!isCompany())
			return 0;

		return SettingsRegistry.getInstance().getIntWithDefault("userCount", 0);
	}
	
	
	/** 
	 * @category CHECK 
	 * @return If this is not a company license, the license level is 3 and the expiry is 
	 *     later than 30 days ago 
	 */
	public boolean isRecentlyActive() {
		// If the edition is a company edition, return false
		if (isCompany())
			return false;
		
		// Only license level 3 applies  
		if (LicenseLimits.getInstance().getLevel() != 3)
			return false;
		
		long last = LicenseChecker2.getInstance().getExpiry(false);

		long highDate70 = System.currentTimeMillis() - (30 * 24L * 60L * 60L * 1000L); 
		if  (last > highDate70)
			return true;

		return false;
	}
	
	
	/**
	 * @category, SIMPLE GET - EASY 
	 * @return If the limited license flag is set
	 */
	public boolean isLimited() {
		long flags = SettingsRegistry.getInstance().getLongWithDefault("flags", 0L);
		return (BitMath.containsLong(flags, 16L));
	}	
	
	
	/**
	 * @category, SIMPLE SET - EASY 
	 * @purpose Save the renewal state to the settings
	 */
	public void saveState(ServerSettings cfg) {		
		long flags = SettingsRegistry.getInstance().getLongWithDefault("flags", 0L);
		
		if (cfg.debug)
			flags = BitMath.orLong(flags, 4L);
		else 
			flags = BitMath.andNotLong(flags, 4L);
		
		if (cfg.secure) {
			flags = BitMath.orLong(flags, 8L);
			if (cfg.host.equals(""))
				flags = BitMath.orLong(flags, 16L);
			else
				flags = BitMath.andNotLong(flags, 16L);
		} else
			flags = BitMath.andNotLong(flags, 8L);
		
		try {
			SettingsRegistry.getInstance().setIfAbsent("licModel", cfg.path, (short) 1);
			SettingsRegistry.getInstance().setIfAbsent("flags", "" + flags, (short) 2);
	
			SettingsRegistry.getInstance().save();
		} catch (AppCheckedException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
	}

	


	/** 
	 * @category PRO ACTION
	 * @purpose Attempt to renew when:
	 *    * The license may be renewed automatically 
	 *    * The license type is 2 
	 *    * It is the right hour of the day 
	 *    
	 *  Return codes are:
	 *    -1 - not applicable 
	 *    1 - renewed within the grace period 
	 *    2 - renewal within the grace period failed 
	 *    3 - otherwise     
	 */
	public int checkRenewal() {
		if (!isRenewable())
			return -1;
		if (getLicenseType() != 2)
			return -1;
		if (!isAfterRenewHour())
			return -1;
		
		if (isInGracePeriod()) 
			return renewLicense(0);
		else if (isExpiringSoon()) {
			// 10% discount while the current license has not expired yet
			int pc = 0;
			if (LicenseChecker2.getInstance().getExpiry(false) > System.currentTimeMillis())
				pc = 10;
			
			renewLicense(pc);
		} 
		
		return 3;
	}

	/** True while the license is not about to expire. */
	public boolean isUpToDate() {
		return !isExpiringSoon();
	}

	/** No key makes a SOHO edition. */
	public boolean isSoho() {
		return false;
	}

	/** The version the license is for: the server's last version. */
	public String getVersionNumber() {
		return com.velronia.sradef.settings.ServerConfig.getInstance().getLastVersion();
	}

	/** The evaluation type: the license type (see {@link #getLicenseType()}). */
	public int getEvaluationType() {
		return getLicenseType();
	}

	/** Nothing is ever purchased here: the purchase service answers unpaid. */
	public boolean isPurchased() {
		return false;
	}
}
