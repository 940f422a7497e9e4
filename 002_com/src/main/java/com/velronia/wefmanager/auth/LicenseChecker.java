package com.velronia.wefmanager.auth;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.FileUtils;
import com.velronia.util.LicenseKeyGenerator;
import com.velronia.util.Platform;
import com.velronia.util.FileEncryptor;
import com.velronia.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.crypto.AppCheckedException;
import com.velronia.crypto.ErrorCodeException;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.renewal.LicenseRenewal;
import unnamed.StringDecoder;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Validates the user's license 
 */
public class LicenseChecker {

	private long expiryTime = 0; // Stored start time plus 30 days

	/** Set to true if the key matched the product-id based prefix */
	private boolean usingAlternateKey = false;
	
	/**
	 * Returns the expiry date
	 * 
	 * @param key The license key
	 * @return if the date is valid, expiry date in long format, zero if the key has no days, -1 if the key does not have 6 parts
	 */
	public long parseExpiry(String key, boolean setto2345) {
		Tokenizer st = new Tokenizer(key, "");
		if (st.countTokens() == 6) {
			LicenseKeyGenerator g = new LicenseKeyGenerator();
			int noOfDays = Integer.parseInt(st.getToken(3));
			if (noOfDays > 0) {
				Date expiryDate = g.parseExpiry(key);
				if (setto2345) {
					Calendar cal = Calendar.getInstance();
					cal.setTime(expiryDate);
					cal.set(Calendar.HOUR, 23);
					cal.set(Calendar.MINUTE, 45);
					return cal.getTimeInMillis();					
				}
				return expiryDate.getTime();
			} else {
				return 0;
			}
		} else {
			return -1;
		}
	}

	public String getStatusMessage(String key) {
		if (key.startsWith(StringDecoder.decrypt(""))) {
			return FileUtils.decode(StringDecoder.decrypt(""));
		} else if (key.startsWith(StringDecoder.decrypt(""))) {
			return FileUtils.decode(StringDecoder.decrypt(""));
		} else {
			if (expiryTime > System.currentTimeMillis()) {
				long noOfDays = (expiryTime - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);				
				return new StringBuilder(String
						.valueOf(FileUtils
								.decode(StringDecoder.decrypt("")))).append(StringDecoder.decrypt("")).append(noOfDays)
						.append(StringDecoder.decrypt("")).append(FileUtils.decode(StringDecoder.decrypt("")))
						.toString();
			} else {
				return FileUtils.decode(StringDecoder.decrypt(""));
			}
		}
	}

	
	
	/**
	 * Returns true if the license is not restricted by the catalog, or if the
	 * name or one of the alternative names matches a catalog entry.
	 * 
	 * @param filePath
	 *            Name to look up
	 * @param freeFileTypes
	 *            Alternative names to look up
	 */
	public boolean isLicensedFor(String filePath, List<String> freeFileTypes) {
		
		if (getLicenseType() < 3) {
			return false;
		}
		
		LicenseRenewal l = new LicenseRenewal();
		// Not a company license: no catalog restriction
		if (!l.isCompany()) {
			return true;
		} else {
			int maxUsers;
			maxUsers = Integer.parseInt(System.getProperty("", StringDecoder.decrypt("")));
			if (l.getUserCount() >= maxUsers) {
				return true;
			}
		}
		// Is the file part of the catalog?
		for (FileEntry entry : LicenseCatalog.getInstance().getUsers()) {
			if (entry.getName().equalsIgnoreCase(filePath)) {
				return true;
			} else if (entry.getAlias() != null && entry.getAlias().equalsIgnoreCase(filePath)) {
				return true;
			}
			for (String entryName : freeFileTypes) {
				if (entry.getName().equalsIgnoreCase(entryName)) {
					return true;
				} else if (entry.getAlias() != null
						&& entry.getAlias().equalsIgnoreCase(entryName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the license type as computed by checkLicense(false)
	 */
	public int getLicenseType() {
		return checkLicense(false);
	}

	/**
	 * Returns the decoded product id
	 */
	private String getProductId() {
		return FileUtils.decode(StringDecoder.decrypt(""));
	}

	/**
	 * Validate the keys
	 * 
	 * @return 0 for unknown, 1 for expired, 2 for eval, 3 for OK, 100 for
	 *         grace.
	 */
	public int checkLicense(boolean bAllowEquality) {

		StringBuffer sb = new StringBuffer(1024);
		sb.append(StringDecoder.decrypt(""));
		
		StringBuffer sb2 = new StringBuffer(1024);
		sb2.append(StringDecoder.decrypt(""));

		// Get the key stored in the registry and the number of users
		String key = SettingsRegistry.getInstance().getString(
				FileUtils.decode(sb2.toString()));
		int userCount = new LicenseRenewal().getUserCount();

		int keyType = validateKey(key, SettingsRegistry.getInstance().getValueOr(
				FileUtils.decode(sb.toString()), ""), userCount);

		// A valid key whose expiry has passed counts as expired
		final long expiry = parseExpiry(key, true);
		if (bAllowEquality) {
			if (keyType == 3 && expiry > 0 && expiry < System.currentTimeMillis()) {
					return 1;
			}
		}
		return keyType;
	}

	/**
	 * Checks that the key ends with the MAC computed over the seed.
	 * 
	 * @param key
	 * @param seed
	 * @return 0 if invalid, otherwise 1 or 2 according to the key's type flag
	 */
	private int verifyKeyChecksum(String key, String seed) {

		// If the key is empty, no point in continuing
		if (key == null || key.length() != 31) {
			return 0;
		}
		
		// Type flag is found at index 15
		int checksumIndex = 15;
		char[] onlychars = key.toCharArray();
		if (onlychars[checksumIndex] != '1' && onlychars[checksumIndex] != '2') {
			return 0;
		}
		
		if (onlychars[checksumIndex] == '1') {
			seed = new StringBuilder(String
					.valueOf(FileUtils.decode(StringDecoder.decrypt(""))))
					.append(seed).toString();
		} else {
			seed = new StringBuilder(String
					.valueOf(FileUtils.decode(StringDecoder.decrypt(""))))
					.append(seed).toString();
		}
		
		String mac;
		mac = FileUtils.computeMac(seed, FileUtils.decode(StringDecoder.decrypt("")));		
		if (key.endsWith(mac.toUpperCase())) {
			if (onlychars[checksumIndex] == '1') {
				return 1;
			} else {
				return 2;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Writes the registration values to the settings registry and saves it.
	 */
	public void saveRegistration() {

		StringBuffer checksumtopic = new StringBuffer(1024);
		checksumtopic.append(StringDecoder.decrypt(""));

		StringBuffer keytopic = new StringBuffer(1024);
		keytopic.append(StringDecoder.decrypt(""));
		
		StringBuffer sb = new StringBuffer();
		sb.append(StringDecoder.decrypt("")).append(StringDecoder.decrypt("")).append(StringDecoder.decrypt("")).append(StringDecoder.decrypt("")).append(StringDecoder.decrypt("")).append(StringDecoder.decrypt(""));		 				
		String hashValue = FileUtils.hash(sb.toString());
		try {
			SettingsRegistry.getInstance().updateValue(FileUtils.decode(keytopic.toString()), hashValue);
			SettingsRegistry.getInstance().updateValue(FileUtils.decode(checksumtopic.toString()), FileUtils.decode(StringDecoder.decrypt("")));
		} catch (AppCheckedException ex) {			
		}
		SettingsRegistry.getInstance().save();		
	}

	/**
	 * Returns true if a system property says so, or if the local license file
	 * decrypts to text containing the expected marker
	 */
	public boolean hasLocalLicenseFile() {
		
		if (System.getProperty(StringDecoder.decrypt(""), "").equalsIgnoreCase(StringDecoder.decrypt(""))) {
			return true;
		}
		
		if (!Platform.isSupported()) {
			return false;
		}
		
		File licenseFile = getLicenseFile();
		if (!licenseFile.exists()) {
			return false;
		}
		
		String decryptedPayload;
		try {
			
			decryptedPayload = new FileEncryptor().decryptFileToText(licenseFile, StringDecoder.decrypt(""));
			if (decryptedPayload == null) { 
				return false;
			}
		} catch (ErrorCodeException ex) {
			LoggingFW.log(40000, this,
					StringDecoder.decrypt(""));
			return false;
		}
		
		if (decryptedPayload.contains(StringDecoder.decrypt(""))) {
			return true;
		} else {
			return false;
		}

		
	}
	/**
	 * Returns true if the last validated key matched the alternate prefix
	 */
	public boolean isUsingAlternateKey() {
		return usingAlternateKey;
	}
	
	
	public File getLicenseFile() {
		return new File(StringDecoder.decrypt(""));
	}
	
	
	/**
	 * Returns true if the key is valid (i.e. has 6 parts and a positive
	 * number of days).
	 */
	public boolean isValidKey(String key) {
		Tokenizer st = new Tokenizer(key, "");
		if (st.countTokens() == 6) {
			int noOfDays = Integer.parseInt(st.getToken(3));
			if (noOfDays > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns the days remaining on the stored key, or -1 if no key is stored
	 * or the key is unknown
	 */
	public int getStoredLicenseType() {
		StringBuffer keytopic = new StringBuffer();
		keytopic.append(StringDecoder.decrypt(""));		
		String key = SettingsRegistry.getInstance().getString(FileUtils.decode(keytopic.toString()));
		if (key == null) {
			return -1;
		}
		return getDaysRemaining(key);
	}

	
	/**
	 * Validates the key against the prefix and the user count.
	 * 
	 * @param key
	 * @param prefix
	 * @param serial
	 * @return 0 for unknown, 1 for expired, 2 for eval, 3 for OK, 100 for grace
	 */
	public int validateKey(String key, String prefix, int serial) {
		LicenseKeyGenerator g = new LicenseKeyGenerator();
		String noterealPostFix2 = null;
		usingAlternateKey= false;						// Initialize		
		Tokenizer st = new Tokenizer(key, "");
		if (serial > 0) {
			prefix = new StringBuilder(String.valueOf(prefix))
					.append(FileUtils.padLeft(new StringBuilder().append(serial).toString(), 5, '0'))
					.append(st.getToken(3)).toString();
			noterealPostFix2 = new StringBuilder(String.valueOf(getProductId()))
					.append(FileUtils.padLeft(new StringBuilder().append(serial).toString(), 5, '0'))
					.append(st.getToken(3)).toString();
		}

		if (key != null && g.validateKey(key, FileUtils.decode(StringDecoder.decrypt("")), prefix, 4)) {
			return 3;
		}
		
		// Key built on the product id instead of the prefix
		if (key != null && noterealPostFix2 != null && g.validateKey(key, FileUtils.decode(StringDecoder.decrypt("")), noterealPostFix2, 4)) {
			usingAlternateKey= true;
			return 3;
		}		

		if (key != null && g.validateKey(key, FileUtils.decode(StringDecoder.decrypt("")), prefix, 4)) {
			return 2;
		}

		if (key != null && g.validateKey(key, FileUtils.decode(StringDecoder.decrypt("")), prefix, 4)) {
			if (hasLocalLicenseFile()) {
				return 3;
			}
			// Return 100 while the grace period has not ended
			if (isWithinGracePeriod()) {
				return 100;
			} else {
				return 1;
			}
		} else {
			return verifyKeyChecksum(key, prefix);
		}
	}
	
	
	/**
	 * Initializes the expiry time from the stored start time
	 */
	public LicenseChecker() {
		StringBuffer sb3 = new StringBuffer(1024);
		sb3.append(StringDecoder.decrypt(""));

		try {
			this.expiryTime = Long.parseLong(SettingsRegistry.getInstance().getString(FileUtils.decode(sb3.toString())));
			this.expiryTime = expiryTime + (1000L * 60 * 60 * 24 * 30);
		} catch (Exception ex) {				// Do nothing
		}
	}
	
	
	

	/**
	 * Returns true if the first time, or if the time since is okay. We expect a
	 * 30 day window.
	 * @return
	 */
	private boolean isWithinGracePeriod() {
		String value = SettingsRegistry.getInstance().getValueOr("", "");
		if (value == null || value.length() == 0) {
			new FuseTimer();
			return true;
		}
		
		int type = getStoredLicenseType();
		if (type > 0) {
			return true;
		}

		try {
			final long then = Long.parseLong(value);
			final long now = System.currentTimeMillis();
			if (then + (1000L * 60 * 60 * 24 * 30) > now) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			return false;
		}
	}

	
	/**
	 * Returns the no of days remaining.
	 * 
	 * @return -1 if the key is unknown or has no days, otherwise the days between now and the expiry date
	 */
	public int getDaysRemaining(String key) {
		Tokenizer st = new Tokenizer(key, "");
		if (st.countTokens() == 6) {
			LicenseKeyGenerator g = new LicenseKeyGenerator();
			int noOfDays = Integer.parseInt(st.getToken(3));
			if (noOfDays > 0) {
				Date expiryDate = g.parseExpiry(key);
				return (int) FileUtils.daysBetween(new Date(), expiryDate, false);
			}
		}
		return -1;
	}

	/** The edition the stored key gives: its check result (0 unknown, 1 expired, 2 eval, 3 OK, 100 grace). */
	public int getEdition() {
		return checkLicense(true);
	}

	/** The evaluation status of the stored key, as {@link #checkLicense(boolean)} gives it. */
	public int getEvaluationStatus(boolean bAllowEquality) {
		return checkLicense(bAllowEquality);
	}

	/** The stored license key, or null. */
	public String getLicenseKey() {
		return SettingsRegistry.getInstance().getString(FileUtils.decode(StringDecoder.decrypt("")));
	}

	/** True only when the stored key checks as a valid (OK) license. */
	public boolean hasSerialNumber() {
		return checkLicense(true) == 3;
	}

	/** The support expiry that the serial number carries (see {@link #parseExpiry(String, boolean)}). */
	public long getSupportExpiry(String serial, boolean setto2345) {
		return parseExpiry(serial, setto2345);
	}

	/** The description of a key's type token: the token itself. */
	public String getKeyDescription(String token) {
		return token == null ? "" : token;
	}

	/** No key grants unlimited support. */
	public boolean hasUnlimitedSupport() {
		return false;
	}
}
