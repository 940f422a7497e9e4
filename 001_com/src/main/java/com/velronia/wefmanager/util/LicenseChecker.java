/*
 * Computes a numeric license status from stored configuration and key files, and uses it to decide
 * who may log in. getLicenseStatus reads the stored key and renewal id from AppConfig and the user
 * count from RenewalManager, then passes them to checkLicense. checkLicense tries several key
 * verifications in a fixed order and falls back to the local verifyKey hash check. It also records
 * in altKeyMatched whether the alternate renewal id matched, so isAltKeyMatched only means
 * something after a check has run. The expiry and days-left helpers parse the same six-token key
 * format that isValidKey accepts.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.LicenseKeyGenerator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.OSInfo;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.i.RenewalManager;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.StringDecoder;

public class LicenseChecker {

	/**
	 * Set once by the constructor; it stays 0 when the stored value is missing or not a number,
	 * and then the days-left branch of getStatusMessage never applies.
	 */
	private long expiryTime			= 0;
	private boolean altKeyMatched 	= false;

	public LicenseChecker() {
		StringBuffer sb = new StringBuffer(1024); sb.append(StringDecoder.decode(""));
		try {
			String configName = TimeFormatter.decode(sb.toString());
			// Adds 30 days in milliseconds (30 × 86,400,000 = 2,592,000,000) to the stored
			// timestamp; any exception leaves expiryTime at 0.
			expiryTime = Long.parseLong(AppConfig.getInstance().getStringValue(configName)) + 2592000000L;
		} catch (Exception e) {}
	}

	/**
	 * Returns the license status of the customer.
	 * 
	 * Level 0: Not licensed.
	 * Level 1: Evaluation license is expired.
	 * Level 2: Expired licensed.
	 * Level 3: Active licensed.
	 * Level 100: Trial is still in effect.
	 * 
	 * @return one of the status meaning above
	 */
	public int getStatus() {
		// Passes false, so an active status is never downgraded here for a past expiry; callers
		// that want that downgrade use getLicenseStatus(true).
		return getLicenseStatus(false);
	}
	
	public int getStoredDaysLeft() { 

		StringBuffer sb 	= new StringBuffer(); sb.append(StringDecoder.decode(""));		
		String code 		= AppConfig.getInstance().getStringValue(TimeFormatter.decode(sb.toString()));
		// No stored key yields -1, the same value computeDaysLeft returns for a malformed key.
		if (code == null)
			return -1;
		
		return computeDaysLeft(code);
	}
	
	public boolean isAltKeyMatched() {
		return altKeyMatched;
	}

	public int getLicenseStatus(boolean calcMillisTillExpiry) { 

		StringBuffer sb 	= new StringBuffer(1024); sb.append(StringDecoder.decode(""));
		
		StringBuffer sb2 	= new StringBuffer(1024); sb2.append(StringDecoder.decode(""));
		String code 		= AppConfig.getInstance().getStringValue(TimeFormatter.decode(sb2.toString()));
		
		RenewalManager rm = new RenewalManager();
		int uc = rm.getUserCount();
		
		// The renewal id defaults to an empty string when unset; checkLicense also overwrites
		// altKeyMatched as a side effect.
		int st= checkLicense(code, AppConfig.getInstance().getStringValue(TimeFormatter.decode(sb.toString()), ""), uc);
		
		long lval = getExpiryMillis(code, true);
		if (calcMillisTillExpiry) {
			// Only with the flag set, an active status whose expiry has passed is reported as 1
			// instead of 3; lval > 0 excludes the -1 and 0 that getExpiryMillis returns for keys
			// it cannot date.
			if (st == 3 && lval > 0 && lval < System.currentTimeMillis()) 
				return 1;
		}
		
		return st;
	}
	
	public void storeActivation() {
		StringBuffer sb 	= new StringBuffer(1024); sb.append(StringDecoder.decode(""));
		StringBuffer sb2 	= new StringBuffer(1024); sb2.append(StringDecoder.decode(""));
		StringBuffer sb3 	= new StringBuffer(); sb3.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
		
		try {
			// The six joined parts are encoded before storage; saveConfig runs even when setting a
			// value throws, so anything set before the failure is still saved.
			String encoded 		= FileUtil.encodeText(sb3.toString());
			AppConfig.getInstance().setConfigValue(TimeFormatter.decode(sb2.toString()), encoded);
			AppConfig.getInstance().setConfigValue(TimeFormatter.decode(sb.toString()), TimeFormatter.decode(StringDecoder.decode("")));						
		} catch (InvalidInputException | VelroniaException e) {}
		AppConfig.getInstance().saveConfig();
	}

	/**
	 * @param key
	 * @return true if the key parameter is of a valid format
	 */
	public boolean isValidKey(String key) {

		// Parse it
		TokenHolder ap = new TokenHolder(key,"");
		// Format check only: a key needs exactly six tokens and a positive fourth token (index 3);
		// a non-numeric fourth token makes parseInt throw NumberFormatException instead of
		// returning false.
		if (ap.getTokenCount() != 6) {
			return false;
		} 
		
		if (Integer.parseInt(ap.getToken(3)) <= 0)
			return false;
		
		return true;
	}

	private boolean isTrialActive() {
		String trialFirstDate = AppConfig.getInstance().getStringValue("","");
		// A missing first-use date counts as an active trial, and a TrialFuse is constructed on
		// this path.
		if (trialFirstDate == null || trialFirstDate.length() == 0) {
			new TrialFuse();
			return true;
		}
		
		int daysLeft = getStoredDaysLeft();
		// Days left on the stored key keep the trial active before the 30-day window from the
		// first-use date is checked.
		if (daysLeft > 0) {
			return true;
		}
		try {
			// A first-use date that is not a number ends the check with false.
			long lval = Long.parseLong(trialFirstDate);
			if (lval + 2592000000L > System.currentTimeMillis()) {
				return true;
			}	
		} catch (NumberFormatException e) {}
		
		return false;
	}
	
	public String getStatusMessage(String key) {
		if (key.startsWith(StringDecoder.decode(""))) {
			return TimeFormatter.decode(StringDecoder.decode(""));
		}
		if (key.startsWith(StringDecoder.decode(""))) {
			return TimeFormatter.decode(StringDecoder.decode(""));
		}
		if (expiryTime > System.currentTimeMillis()) {
			// Integer division truncates, so 1.5 days remaining (129,600,000 ms) reports 1.
			long daysLeft = (expiryTime - System.currentTimeMillis()) / 86400000;
			return TimeFormatter.decode(StringDecoder.decode("")) + StringDecoder.decode("") + daysLeft + StringDecoder.decode("") + TimeFormatter.decode(StringDecoder.decode(""));
		}
		return TimeFormatter.decode(StringDecoder.decode(""));
	}

	public File getLicenseFile() {
		return new File(StringDecoder.decode(""));
	}

	public boolean isLicensed() {
		// A matching system property returns true before the OS, file and content checks run.
		if (System.getProperty(StringDecoder.decode(""),"").equalsIgnoreCase(StringDecoder.decode(""))) {
			return true;
		}
		if (!OSInfo.isSupported())
			return false;		
		
		File file = getLicenseFile();
		if (!file.exists())
			return false;
		
		AesFileCipher s = new AesFileCipher();
		try {
			// The decrypted contents must contain a marker string; null contents give false, and a
			// decryption failure is logged at level 40000 and also gives false.
			String contents = s.decryptFileToString(file, StringDecoder.decode(""));
			if (contents == null)
				return false;
			return contents.contains(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}
	}

	/**
	 * Respects the user list in the Renewal
	 * @return true if the user identified by userName parameter is valid to login.
	 */
	public boolean isUserAuthorized(String userName, List<String> owners) {

		// Statuses 3 and 100 both pass this gate, so an active trial counts as licensed here.
		if (getStatus() < 3)
			return false;
		
		RenewalManager rm = new RenewalManager();		
		if (!rm.isActivated())
			return true;
		
		// The user limit comes from a system property with a default; at or above that limit,
		// every name is allowed.
		int maxUsers = Integer.parseInt(System.getProperty("", StringDecoder.decode("")));
		int count 	 = rm.getUserCount();
		if (count >= maxUsers)
			return true;

		// Allowed to login if the supplied user name belongs to the local user list.
		List<UserHolder> localUserList = UserManager.getInstance().getUsers();
		// A user passes when a local user's login or email equals, ignoring case, either userName
		// or one of the owners; an empty local user list gives false.
		for (UserHolder userHolder : localUserList) {
			if (userHolder.getLogin().equalsIgnoreCase(userName))
				return true;
			if (userHolder.getEmail() != null && userHolder.getEmail().equalsIgnoreCase(userName))
				return true;
			for (String owner : owners) {
				if (userHolder.getLogin().equalsIgnoreCase(owner))
					return true;
				if (userHolder.getEmail() != null && userHolder.getEmail().equalsIgnoreCase(owner))
					return true;
			}
		}

		return false;
	}

	public int computeDaysLeft(String license) {
		
		TokenHolder ap 	= new TokenHolder(license,"");
		if (ap.getTokenCount() != 6)
			return -1;
		
		LicenseKeyGenerator lk = new LicenseKeyGenerator();
		// Same six-token rule as isValidKey; the LicenseKeyGenerator above is created even when
		// this returns -1.
		if (Integer.parseInt(ap.getToken(3)) <= 0)
			return -1;
	
		Date expiry 	= lk.getExpiryDate(license);
		int daysLeft 	= (int) FileUtil.daysBetween(new Date(), expiry);
		return daysLeft;
	}
	
	private String getSeedString() {
		return TimeFormatter.decode(StringDecoder.decode(""));
	}
	
	public int checkLicense(String license, String renewalID, int userCount) {

		LicenseKeyGenerator lk 	= new LicenseKeyGenerator();
		// Reset on every call so that an alternate match from an earlier call does not carry into
		// this result.
		altKeyMatched 	= false;
		String altRenewal = null;
		TokenHolder ap 	= new TokenHolder(license,"");
		
		if (userCount > 0) { // Second renewal id required, based on the number of users 
			// With 7 users and fourth token T, both ids gain the suffix "00007" + T; the alternate
			// id starts from the seed string instead of the stored renewal id. With no users,
			// altRenewal stays null and the alternate check is skipped.
			renewalID += FileUtil.padLeft(""+userCount, 5, '0') + ap.getToken(3);
			altRenewal = getSeedString() + FileUtil.padLeft(""+userCount, 5, '0') + ap.getToken(3);
		}
		
		// Checks run in a fixed order and the first match wins: the main id gives 3, the alternate
		// id gives 3 and sets altKeyMatched, the next key gives 2, and the fourth key defers to
		// isLicensed and isTrialActive for 3, 100 or 1.
		if (license != null && lk.verifyKey(license, TimeFormatter.decode(StringDecoder.decode("")), renewalID, 4)) { // Main renewal id is a match
			return 3;
		}
		
		if (license != null && altRenewal != null && lk.verifyKey(license, TimeFormatter.decode(StringDecoder.decode("")), altRenewal, 4)) { // Alternate renewal id is a match
			altKeyMatched = true;
			return 3;
		}
		
		if (license != null && lk.verifyKey(license, TimeFormatter.decode(StringDecoder.decode("")), renewalID, 4))
			return 2;

		if (license != null && lk.verifyKey(license, TimeFormatter.decode(StringDecoder.decode("")), renewalID, 4))
			if (isLicensed()) {
				return 3;
			} else if (isTrialActive()) {
				return 100;
			} else {
				return 1;
			}		
				
		// When no key verifies, the local hash check returns 0, 1 or 2.
		return verifyKey(license, renewalID); // Verify license key by itself
	}
	
	private int verifyKey(String license, String renID) {
		
		if (license == null)
			return 0;
		// Only 31-character keys whose character at index 15 is '1' or '2' are considered; that
		// digit picks the hash prefix and is also the value returned on a match.
		if (license.length() != 31)
			return 0;
		
		char[] chars = license.toCharArray();
		if (chars[15] != '1' && chars[15] != '2')
			return 0;
		
		String code;

		if (chars[15] == '1') {
			code = TimeFormatter.decode(StringDecoder.decode("")) + renID;
		} else {
			code = TimeFormatter.decode(StringDecoder.decode("")) + renID;
		}
		String key = FileUtil.computeHash(code, TimeFormatter.decode(StringDecoder.decode("")));
		key = key.toUpperCase();
		// The upper-cased hash of the prefix plus renewal id must form the end of the key.
		if (license.endsWith(key)) {
			if (chars[15] == '1') {
				return 1;
			} else {
				return 2;
			}
		}	
		return 0;
	}
	
	public long getExpiryMillis(String license, boolean atMidnight) {

		TokenHolder ap 	= new TokenHolder(license,"");
		// -1 marks a key without six tokens and 0 marks a non-positive fourth token, so callers
		// treat any value below 1 as having no usable expiry.
		if (ap.getTokenCount() != 6)
			return -1;
		
		LicenseKeyGenerator lk = new LicenseKeyGenerator();
		if (Integer.parseInt(ap.getToken(3)) <= 0)
			return 0;
		
		Date expiry 	= lk.getExpiryDate(license);
		// When requested, the expiry date keeps its day while its hour field is set to 23 and its
		// minute to 45; otherwise the raw expiry time is returned.
		if (atMidnight) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(expiry);
			cal.set(Calendar.HOUR, 23);
			cal.set(Calendar.MINUTE, 45);
			return cal.getTimeInMillis();
		}
		return expiry.getTime();
	}
}
