package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;

import java.util.HashSet;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Checks through DNS whether a host is licensed. Hosts that pass the check
 * are cached.
 */
public class LicenseChecker {

	private static LicenseChecker instance;

	private static final String EMPTY_STRING = "";

	private Set<String> cachedKeys;

	private LicenseChecker() {
		cachedKeys = new HashSet<String>();
	}

	public int getCachedCount() {
		return cachedKeys.size();
	}

	/**
	 * Returns true when the license manager is valid and the system property
	 * holds the expected value.
	 */
	public boolean isLicensed() {
		boolean result;
		result = true;
		if (!System.getProperty(EMPTY_STRING, EMPTY_STRING).equals(
				StringDecoder.decode(""))) {
			result = false;
		}
		if (!LicenseManager2.getInstance().isValid()) {
			return false;
		}
		return result;
	}

	public static LicenseChecker getInstance() {
		if (instance == null) {
			instance = new LicenseChecker();
		}
		return instance;
	}

	/**
	 * Looks up several DNS names built from the reverse name of the host and
	 * returns true if any of them holds a matching value.
	 */
	private boolean matchesLicense(String hostName) {
		String licenseKey;
		String value;
		boolean valid;

		valid = false;

		try {
			licenseKey = DnsResolver.toReverseNameChecked(hostName)
					+ StringDecoder.decode("");

			value = DnsResolver.getInstance().lookupName(EMPTY_STRING, licenseKey);

			if ((value != null) && (value.equals(StringDecoder.decode("")))) {
				valid = true;
			}

			if (!valid) {
				licenseKey = DnsResolver.toReverseNameChecked(hostName)
						+ StringDecoder.decode("");
				value = DnsResolver.getInstance().lookupName(EMPTY_STRING, licenseKey);
	
				if ((value != null) && (value.startsWith(StringDecoder.decode("")))) {
					valid = true;
				}
			}

			if (!valid) {
				licenseKey = DnsResolver.toReverseNameChecked(hostName)
						+ StringDecoder.decode("");
				value = DnsResolver.getInstance().lookupName(EMPTY_STRING, licenseKey);
	
				if ((value != null) && (value.startsWith(StringDecoder.decode("")))) {
					valid = true;
				}
			}

			if (!valid) {
				licenseKey = DnsResolver.toReverseNameChecked(hostName)
						+ StringDecoder.decode("");
				value = DnsResolver.getInstance().lookupName(EMPTY_STRING, licenseKey);
	
				if ((value != null) && (value.startsWith(StringDecoder.decode("")))) {
					valid = true;
				}
			}

			return valid;
		} catch (InvalidInputException e) {
		}
		return false;
	}

	public boolean authorizeKey(String hostName) {
		if (isLicensed()) {
			// If not licensed, then we can't check
			if (cachedKeys.contains(hostName)) {
				LoggingFW
						.log(10000, EMPTY_STRING,
								StringDecoder.decode("")
										+ hostName
										+ StringDecoder.decode(""));
				return true;
			} else if (matchesLicense(hostName)) {
				LoggingFW.log(10000, EMPTY_STRING,
								StringDecoder.decode("")
										+ hostName
										+ StringDecoder.decode(""));
				cachedKeys.add(hostName);
				return true;
			}
		}
		return false;
	}
}
