package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.smtp.SmtpClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Provides services to check if a single or a list of email addresses exist in the recipient's domain.
 */
public class RecipientVerifier {

	// Time when these contents were cleared--to limit the cache to the last so many hours
	private long cacheClearedAt = System.currentTimeMillis();
	private long setClearedAt;

	// Cache of email address to their sender
	private Hashtable<String, String> resultCache;
	private Set<String> verifiedAddresses;
	private String host;
	private int port;
	private int timeoutSeconds;

	// Single ton
	private static RecipientVerifier instance = null;

	/**
	 * Verify if an email address exists at a domain or SMTP host. The results will be remembered and used until a configured time.
	 * 
	 * @return true if the address was found to exist at the domain
	 */
	public boolean verifyBySmtp(String toAddress, String fromAddress, boolean suggestUser) throws VelroniaException {
		if (toAddress == null) {
			return false;
		}

		// Get the timeout value
		long timeOutHours = Long.parseLong(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

		if (setClearedAt < (System.currentTimeMillis() - (1000 * 60 * 60 * timeOutHours))) {
			verifiedAddresses.clear();
			setClearedAt = System.currentTimeMillis();
		}

		// See if address is verified
		if (verifiedAddresses.contains(toAddress.toLowerCase())) {
			return true;
		}

		SmtpClient client = new SmtpClient();
		List<String> rcps = new ArrayList<String>();
		rcps.add(toAddress);
		int[] codes = client.verifyRecipients(host, port, rcps, fromAddress, suggestUser);

		boolean verified = codes[0] == 1;
		if (verified) {
			// Add it to the set of verified addresses
			verifiedAddresses.add(toAddress.toLowerCase());
		}
		return verified;
	}

	private RecipientVerifier() {
		setClearedAt = System.currentTimeMillis();
		resultCache = new Hashtable<String, String>();
		verifiedAddresses = new HashSet<String>();
	}

	/**
	 * Configures this verifier with the following information: Primary MX Host Port to connect to Seconds to wait on the socket
	 * before terminating it and returning UNKNOWN.
	 */
	public void configure(String host, int port, int seconds) {
		this.host = host;
		this.port = port;
		this.timeoutSeconds = seconds;

		resultCache.clear();
		verifiedAddresses.clear();
		cacheClearedAt = System.currentTimeMillis();
		setClearedAt = System.currentTimeMillis();
	}

	/**
	 * Retrieves the unique object for this class
	 */
	public static RecipientVerifier getInstance() {
		if (instance == null) {
			instance = new RecipientVerifier();
		}
		return instance;
	}

	/**
	 * Verifies if the specified(supplied) email address exists at the domain or site, using the configured mail exchange host and
	 * port. Positive results are cached and the cache is cleared at the configured interval. A negative result is not cached.
	 * 
	 * @param addr
	 *            email address to verify
	 * @param sender
	 *            email address of sender
	 * @return true if the specified address was found to exist.
	 */
	public boolean verifyAddress(String addr, String sender) {
		long timeOutHours = Long.parseLong(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));

		if (cacheClearedAt < (System.currentTimeMillis() - (1000 * 60 * 60 * timeOutHours))) {
			resultCache.clear();
			cacheClearedAt = System.currentTimeMillis();
		}

		if (addr == null || sender == null) {
			return false;
		}

		// First, check the cache
		addr = addr.toLowerCase();
		String value = resultCache.get(addr);
		if (value != null) {
			return value.equals(sender);
		}

		// Get errorMsg from the MailUtils object
		StringBuffer errorMsg = new StringBuffer();
		int code = MailUtils.checkAddress(host, port, addr, sender, timeoutSeconds, errorMsg);
		if (code == 1) {
			// Ok, was found. Add it the cache
			resultCache.put(addr, sender);
			return true;
		} else if (code == 2) {
			// Confirmed that the address does not exist. Do not
			// add to cache.
			return false;
		} else {
			LoggingFW.log(30000, this, StringDecoder.decode("") + errorMsg.toString());
			return false;
		}

	}

}
