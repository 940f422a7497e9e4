package com.velronia.wefmanager.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileCipher;
import com.velronia.commons.util.IoUtil;
import com.velronia.commons.util.LicenseKeyGenerator;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.z.LicenseRenewal;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import unnamed.StringDecoder;

public class LicenseManager2 {

	private long expiryTime = 0;
	private boolean fallbackKeyUsed = false;

	/**
	 * Checks the license key against the given id and seat count.
	 * 
	 * @param key
	 * @param sid
	 * @param seats
	 * @return the license status
	 */
	public int validateKey(String key, String sid, int seats) {
		LicenseKeyGenerator ld = new LicenseKeyGenerator();
		String potentialNewKey = null;
		fallbackKeyUsed = false;
		Tokenizer st = new Tokenizer(key, "");

		if (seats > 0) {
			sid += IoUtil.padLeft(seats + "", 5, '0') + st.getToken(3);
			potentialNewKey = getKeyPrefix() + IoUtil.padLeft(seats + "", 5, '0') + st.getToken(3);
		}
		if (key != null && ld.verifyKey(key, IoUtil.decodeString(StringDecoder.decode("")), sid, 4))
			return 3;

		if (key != null && potentialNewKey != null
				&& ld.verifyKey(key, IoUtil.decodeString(StringDecoder.decode("")), potentialNewKey, 4)) {
			fallbackKeyUsed = true;
			return 3;
		}

		if (key != null && ld.verifyKey(key, IoUtil.decodeString(StringDecoder.decode("")), sid, 4))
			return 2;

		if (key != null && ld.verifyKey(key, IoUtil.decodeString(StringDecoder.decode("")), sid, 4)) {
			if (isLicenseOverridden())
				return 3;
			if (isTrialPeriodOver())
				return 100;
			return 1;
		}

		return verifyKeyChecksum(key, sid);
	}

	/**
	 * Reads the stored key and evaluates it for the current seat count.
	 * 
	 * @return the license status
	 */
	public int evaluateLicenseStatus(boolean checkExpiry) {

		StringBuffer prefixSection = new StringBuffer(1024);
		prefixSection.append(StringDecoder.decode(""));
		
		StringBuffer vp = new StringBuffer(1024);
		vp.append(StringDecoder.decode(""));
		
		AppConfig appConfig = AppConfig.getInstance();
		String key = appConfig.getStringValue(IoUtil.decodeString(vp.toString()));
		int userCount = new LicenseRenewal().getSeatCount();
		int status = validateKey(key, appConfig.getStringValue(IoUtil.decodeString(prefixSection.toString()), ""), userCount);
		long keyExpiryTime = getKeyExpiryTime(key, true);

		// An expired key counts as status 1
		if (checkExpiry && status == 3 && (keyExpiryTime > 0)
				&& (keyExpiryTime < System.currentTimeMillis()))
			return 1;

		return status;
	}

	/**
	 * Returns true when no installation time is stored (a trial marker is then
	 * created), when the stored key still has days left, or within thirty days of
	 * the installation time.
	 */
	private boolean isTrialPeriodOver() {
		String installationTime = AppConfig.getInstance().getStringValue("", "");

		if (installationTime == null || installationTime.length() == 0) {
			@SuppressWarnings("unused") TrialMarker tm = new TrialMarker();
			return true;
		}

		if (getStoredRemainingDays() > 0)
			return true;

		try {
			long dt = Long.parseLong(installationTime);
			if ((dt + 2592000000L) > System.currentTimeMillis())
				return true;
		} catch (NumberFormatException e) {
			return false;
		}

		return false;
	}

	/**
	 * This API is used to verify the key format
	 * 
	 * @param userInput
	 * @return
	 */
	public boolean isKeyWellFormed(String userInput) {
		Tokenizer st = new Tokenizer(userInput, "");
		if ((st.countTokens() == 6 && Integer.parseInt(st.getToken(3)) > 0))
			return true;

		return false;
	}

	public File getLicenseFile() {
		return new File(StringDecoder.decode(""));
	}

	public LicenseManager2() {
		StringBuffer prefixSection = new StringBuffer(1024);
		prefixSection.append(StringDecoder.decode(""));
		try {
			expiryTime = Long.parseLong(AppConfig.getInstance().getStringValue(IoUtil.decodeString(prefixSection.toString())))
					+ 2592000000L;
		} catch (Exception e) {
		}
	}

	public void saveLicense() {

		StringBuffer prefixSection = new StringBuffer(1024);
		prefixSection.append(StringDecoder.decode(""));
		
		StringBuffer vp = new StringBuffer(1024);
		vp.append(StringDecoder.decode(""));
		
		StringBuffer rawPrefix = new StringBuffer();
		rawPrefix.append(StringDecoder.decode(""))
					.append(StringDecoder.decode(""))
					.append(StringDecoder.decode(""))
					.append(StringDecoder.decode(""))
					.append(StringDecoder.decode(""))
					.append(StringDecoder.decode(""));
		
		String e = IoUtil.encodeString(rawPrefix.toString());
		
		try {
			AppConfig.getInstance().setConfigValue(IoUtil.decodeString(vp.toString()), e);
			AppConfig.getInstance().setConfigValue(IoUtil.decodeString(prefixSection.toString()),
					IoUtil.decodeString(StringDecoder.decode("")));
		} catch (InvalidInputException e1) {
			
		}
		AppConfig.getInstance().saveConfig();
	}

	/**
	 * Checks whether the license is overridden by a system property or, on Linux,
	 * by the license file.
	 * 
	 * @return
	 */
	public boolean isLicenseOverridden() {
		if (System.getProperty(StringDecoder.decode(""), "")
				.equalsIgnoreCase(StringDecoder.decode("")))
			return true;

		// The override file is only checked on Linux
		if (!PlatformDetector.isOsFamilyC())
			return false;

		File f = getLicenseFile();
		if (!f.exists())
			return false;

		FileCipher fc = new FileCipher();
		try {
			String content = fc.decryptFileToString(f, StringDecoder.decode(""));
			if (content == null)
				return false;

			return content.contains(StringDecoder.decode(""));
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}

	}

	public boolean isFallbackKeyUsed() {
		return fallbackKeyUsed;
	}

	/**
	 * Convenience method
	 * 
	 * @return
	 */
	public int getLicenseStatus() {
		return evaluateLicenseStatus(false);
	}

	/**
	 * 
	 * @param key
	 * @return time in milliseconds, -1 if the key does not have six parts, 0 if
	 *         the key carries no expiry date
	 */
	public long getKeyExpiryTime(String key, boolean lastMilliSecondInDay) {
		Tokenizer st = new Tokenizer(key, "");
		if ((st.countTokens() == 6)) {
			LicenseKeyGenerator lkg = new LicenseKeyGenerator();
			if (Integer.parseInt(st.getToken(3)) > 0) {
				Date date = lkg.parseExpiryDate(key);
				if (lastMilliSecondInDay) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.set(Calendar.HOUR, 23);
					cal.set(Calendar.MINUTE, 45);
					return cal.getTimeInMillis();
				} else
					return date.getTime();
			}
		} else
			return -1;

		return 0;
	}

	/**
	 * 
	 * 
	 * @return -1 if no key is stored, else the result of computeRemainingDays
	 */
	public int getStoredRemainingDays() {
		StringBuffer vp = new StringBuffer();
		vp.append(StringDecoder.decode(""));
		String key = AppConfig.getInstance().getStringValue(IoUtil.decodeString(vp.toString()));
		if (key == null)
			return -1;

		return computeRemainingDays(key);
	}

	/**
	 * Builds the license message for the given key.
	 * 
	 * @param key
	 * @return the message text
	 */
	public String getLicenseMessage(String key) {

		if (key.startsWith(StringDecoder.decode("")))
			return IoUtil.decodeString(StringDecoder.decode(""));
		else if (key.startsWith(StringDecoder.decode("")))
			return IoUtil.decodeString(StringDecoder.decode(""));
		else if (expiryTime > System.currentTimeMillis()) {
			long days = (expiryTime - System.currentTimeMillis()) / 86400000L;
			StringBuffer ab = new StringBuffer();
			ab.append(IoUtil.decodeString(StringDecoder.decode("")));
			ab.append(StringDecoder.decode(""));
			ab.append(days).append(StringDecoder.decode(""));
			ab.append(IoUtil.decodeString(StringDecoder.decode("")));
			return ab.toString();
		}

		return IoUtil.decodeString(StringDecoder.decode(""));
	}

	private String getKeyPrefix() {
		return IoUtil.decodeString(StringDecoder.decode(""));
	}

	/**
	 * Checks whether the login or one of the e-mail addresses belongs to an
	 * existing user when a paid license has fewer seats than the configured
	 * maximum.
	 * 
	 * @return
	 */
	public boolean isUserAllowed(String login, List<String> emails) {

		if (getLicenseStatus() < 3)
			return false;

		LicenseRenewal l = new LicenseRenewal();
		if (!l.isPaidLicense())
			return true;

		String ms = System.getProperty("", StringDecoder.decode(""));
		int maxSeats = Integer.parseInt(ms);

		/*
		 * If number of renewals seat count is already more than the maximum, there is
		 * nothing to check.
		 */
		if (l.getSeatCount() >= maxSeats)
			return true;

		for (UserHolder u : UserManager.getInstance().getUsers()) {
			if (u.getLogin().equalsIgnoreCase(login))
				return true;

			if (u.getEmail() != null && u.getEmail().equalsIgnoreCase(login))
				return true;

			for (String s : emails) {
				if (u.getLogin().equalsIgnoreCase(s))
					return true;

				if (u.getEmail() != null && u.getEmail().equalsIgnoreCase(s))
					return true;
			}
		}

		return false;
	}

	/**
	 * Find how many days remaining until the passed key will expire.
	 * 
	 * @param key
	 * @return number of days remaining, or -1 if the key carries no expiry date
	 */
	public int computeRemainingDays(String key) {
		Tokenizer st = new Tokenizer(key, "");
		if ((st.countTokens() == 6)) {
			LicenseKeyGenerator lkg = new LicenseKeyGenerator();
			if (Integer.parseInt(st.getToken(3)) > 0) {
				Date expiryDate = lkg.parseExpiryDate(key);
				return (int) (IoUtil.daysBetween(new java.util.Date(), expiryDate));
			}
		}

		return -1;
	}

	/**
	 * Checks a 31 character key whose character 15 is '1' or '2' against a hash of
	 * the prefixed id.
	 * 
	 * @param key
	 * @return 1 or 2 for a matching key, else 0
	 */
	private int verifyKeyChecksum(String key, String sid) {
		if (key == null || key.length() != 31)
			return 0;

		char[] cs = key.toCharArray();
		int universeMapping = 15;
		if (!(cs[universeMapping] == '1' || cs[universeMapping] == '2'))
			return 0;

		// Character 15 selects the prefix put in front of the id
		if (cs[universeMapping] == '1') {
			String prefix = IoUtil.decodeString(StringDecoder.decode(""));
			sid = prefix + sid;
		} else {
			String prefix = IoUtil.decodeString(StringDecoder.decode(""));
			sid = prefix + sid;
		}

		if (key.endsWith(IoUtil.computeHash(sid, IoUtil.decodeString(StringDecoder.decode(""))).toUpperCase()))
			return (cs[universeMapping] == '1') ? 1 : 2;

		return 0;
	}
}
