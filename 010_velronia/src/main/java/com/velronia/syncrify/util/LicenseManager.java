/*
 * Reads license settings from the application configuration and classifies them. getLicenseType
 * loads a stored key, a stored count string and the licensed count, then hands them to
 * detectLicenseType, which returns 2, 3 or 1 for the first verification that passes and 0
 * otherwise. isTrial, isFullLicense, getExpiryDate and isExpired each call getLicenseType, so
 * every call rereads the configuration. clearLicenseConfig writes fixed values back and saves
 * them.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.LicenseKeyGenerator;
import com.velronia.sradef.config.AppConfig;

import java.util.Date;

import unnamed.StringDecoder;

/**
 * Manages reading and parsing Syncrify license keys.
 */
public class LicenseManager {

	public boolean isInvalidKey(String key) {
		LicenseKeyGenerator generator = new LicenseKeyGenerator();
		// The result is true whenever the key's expiry date differs from the generator's permanent
		// date, so any key that carries a real expiry date counts here.
		boolean status = !generator.getExpiryDate(key).equals(generator.getPermanentDate());
		return status;
	}

	public boolean checkStoredKey() {
		return isInvalidKey(AppConfig.getInstance().getStringValue(FileUtil.unscramble(StringDecoder.decode(""))));
	}

	public void clearLicenseConfig() {
		StringBuffer lCountKey = new StringBuffer(1024);
		lCountKey.append(StringDecoder.decode(""));
		StringBuffer lKey = new StringBuffer(1024);
		lKey.append(StringDecoder.decode(""));
		StringBuffer oKey = new StringBuffer();
		// The three configuration values are overwritten with fixed values, and the first is
		// scrambled before it is stored. An InvalidInputException is swallowed, and saveConfig
		// still runs afterwards.
		oKey.append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode("")).append(
				StringDecoder.decode("")).append(StringDecoder.decode("")).append(StringDecoder.decode(""));
		String EdKY = FileUtil.scramble(oKey.toString());
		try {
			AppConfig.getInstance().setConfigValue(FileUtil.unscramble(lKey.toString()), EdKY);
			AppConfig.getInstance().setConfigValue(FileUtil.unscramble(lCountKey.toString()), FileUtil.unscramble(StringDecoder.decode("")));
			AppConfig.getInstance().setConfigValue(FileUtil.unscramble(StringDecoder.decode("")), "");
		} catch (InvalidInputException e) {
			// ignored
		}
		// Save this
		AppConfig.getInstance().saveConfig();
	}

	public int checkLicenseWithCount(String lKey, String lCount, int count) {
		// The count is left-padded with zeros to five digits and appended before verification; for
		// example, a count of 25 becomes "00025".
		lCount = lCount + FileUtil.padLeft(String.valueOf(count), 5, '0');
		return detectLicenseType(lKey, lCount);
	}

	public boolean isTrial() {
		if (getLicenseType() == 2) {
			return true;
		}
		return false;
	}

	public Date getExpiryDate() {
		// key strategy;
		int type = getLicenseType();
		String lCount = AppConfig.getInstance().getStringValue(FileUtil.unscramble(StringDecoder.decode("")));
		LicenseKeyGenerator lKeyGen = new LicenseKeyGenerator();
		// Types 0 and 1 get the permanent date; types 2 and 3 read their expiry date from the
		// stored count string.
		if (type < 2) {
			return lKeyGen.getPermanentDate();
		}
		return lKeyGen.getExpiryDate(lCount);
	}

	public int getLicenseType() {

		// key strategy;
		String lKey = AppConfig.getInstance().getStringValue(FileUtil.unscramble(StringDecoder.decode("")));
		String lCount = AppConfig.getInstance().getStringValue(FileUtil.unscramble(StringDecoder.decode("")));

		int count = getLicenseCount();

		return checkLicenseWithCount(lKey, lCount, count);
	}

	public int classifyKey(String key) {
		CommandLine cmdLine = new CommandLine(key, "");
		// A key that doesn't split into exactly six tokens is type 0. Otherwise the prefix of the
		// second token picks 1, 2 or 3, tested in that order.
		if (cmdLine.getTokenCount() != 6) {
			return 0;
		}

		String text = cmdLine.getToken(1);
		if (text.startsWith(StringDecoder.decode(""))) {
			return 1;
		}

		if (text.startsWith(StringDecoder.decode(""))) {
			return 2;
		}

		if (text.startsWith(StringDecoder.decode(""))) {
			return 3;
		}
		return 0;
	}

	private int detectLicenseType(String lKey, String lCount) {
		int keyType = 0;
		LicenseKeyGenerator lKeyGen = new LicenseKeyGenerator();

		// Each key type is verified in turn; the first match wins
		if (keyType == 0) {
			// A null key leaves keyType at 0 in all three blocks, so it always classifies as 0.
			if (lKey == null) {
				keyType = 0;
			} else if (lKeyGen.verify(lKey, FileUtil.unscramble(StringDecoder.decode("")), lCount, 4)) {
				keyType = 2;
			}
		}

		// This block runs only when the previous check failed, so a key that passes more than one
		// check keeps the first type that matched.
		if (keyType == 0) {
			if (lKey == null) {
				keyType = 0;
			} else if (lKeyGen.verify(lKey, FileUtil.unscramble(StringDecoder.decode("")), lCount, 4)) {
				keyType = 3;
			}
		}

		if (keyType == 0) {
			if (lKey == null) {
				keyType = 0;
			} else if (lKeyGen.verify(lKey, FileUtil.unscramble(StringDecoder.decode("")), lCount, 4)) {
				keyType = 1;
			}
		}

		return keyType;
	}

	public boolean isFullLicense()
	{
		if (getLicenseType() == 3)
		{
			return true;
		}
		return false;
	}
	
	public boolean isExpired() {
		// key strategy;
		int type = getLicenseType();
		String licKey = AppConfig.getInstance().getStringValue(FileUtil.unscramble(StringDecoder.decode("")));
		Date dKey;
		// Types below 2 return false before any expiry date is read, and a permanent expiry date
		// also returns false.
		if (type < 2) {
			return false;
		}
		LicenseKeyGenerator lKey = new LicenseKeyGenerator();
		dKey = lKey.getExpiryDate(licKey);
		if (dKey.equals(lKey.getPermanentDate())) {
			return false;
		}
		Date current = new Date();
		return dKey.after(current);
	}

	public int getLicenseCount() {
		// ClientRegistry uses this value as the cap on how many valid entries it loads from its
		// file.
		return AppConfig.getInstance().getIntValue(FileUtil.unscramble(StringDecoder.decode("")), 1);
	}
}
