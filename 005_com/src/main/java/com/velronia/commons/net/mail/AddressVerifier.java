package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpSender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * <p>
 * This class provides a caching mechanism for storing the results of addresses
 * verifications. If an address has already been verified successfully, the
 * previous result is returned without attempting a new verification. The
 * caches are purged after a configurable number of hours.
 */

public class AddressVerifier {
 
	

	/**
	 * Time when cache was last cleared
	 */
	private long cacheTime = System.currentTimeMillis();
	private Hashtable<String, String> resultCache;
	private int port;
	private int timeout;
	private String host;
	private static AddressVerifier instance = null;

	/**
	 * @param host
	 *            : host name of SMTP server
	 * @param port
	 *            : port of SMTP server
	 * @param timeout
	 *            : socket time out
	 */
	public void configure(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.resultCache.clear();
		this.verifiedAddresses.clear();
		this.cacheTime = System.currentTimeMillis();
		this.smtpCacheTime = System.currentTimeMillis();
	}

	private AddressVerifier() {
		this.smtpCacheTime = System.currentTimeMillis();
		resultCache = new Hashtable<String, String>();
		verifiedAddresses = new HashSet<String>();
	}

	private Set<String> verifiedAddresses;

	/**
	 * @return : true only if it is known the verification succeeded, false if
	 *         it failed for any reason.
	 */
	public boolean verifyAddress(String address, String sender) {

		long hours = Long
				.parseLong(System
						.getProperty(
								StringDecoder
										.xorDecode(""),
								StringDecoder
										.xorDecode("")));
		// if cache is older than the configured number of hours, lets purge it
		if (this.cacheTime < System.currentTimeMillis() - hours * 60 * 60 * 1000) {
			this.resultCache.clear();
			this.cacheTime = System.currentTimeMillis();
		}
		if (address == null || sender == null) {
			return false;
		}
		address = address.toLowerCase();

		String previousResult = resultCache.get(address);
		// If there is a previous result, return it.
		if (previousResult != null) {
			return previousResult.equals(sender);
		}

		int result;
		StringBuffer log = new StringBuffer();
		result = EmailValidator.verifyAddress(this.host, this.port,
				address, sender, timeout, log);

		if (result == 1) {
			// Update the cache.
			resultCache.put(address, sender);
			return true;
		} else if (result == 2) {
			return false;
		} else { // Log failures, although these aren't cached.
			LoggingFW.log(30000, this, StringDecoder.xorDecode("") + log.toString());
			return false;
		}
	}

	private long smtpCacheTime;

	public boolean verifySmtp(String address, String sender, boolean useTLS)
			throws VelroniaException {

		if (address == null) {
			return false;
		}

		long hours = Long
				.parseLong(System
						.getProperty(
								StringDecoder
										.xorDecode(""),
								StringDecoder
										.xorDecode("")));
		// if cache is older than the configured number of hours, lets purge it
		if (this.smtpCacheTime < System.currentTimeMillis() - hours * 60 * 60
				* 1000) {
			this.verifiedAddresses.clear();
			this.smtpCacheTime = System.currentTimeMillis();
		}
		if (this.verifiedAddresses.contains(address.toLowerCase())) {
			return true;
		}

		SmtpSender sender2 = new SmtpSender();
		List<String> temp = new ArrayList<String>();
		temp.add(address);

		int results[] = sender2.verifyRecipients(this.host, port, temp, sender,
				useTLS);
		boolean ok = results[0] == 1;
		if (ok) {
			this.verifiedAddresses.add(address.toLowerCase());
		}
		return ok;
	}

	public static AddressVerifier getInstance() {
		if (instance == null) {
			instance = new AddressVerifier();
		}
		return instance;
	}

}
