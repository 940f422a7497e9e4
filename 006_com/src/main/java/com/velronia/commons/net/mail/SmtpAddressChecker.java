/*
 * Checks recipient addresses against one configured SMTP host and keeps two caches of the results.
 * verifiedValues maps a lower-case recipient to the sender it was verified with, and sentAddresses
 * holds lower-case recipients that sendIfNotSent saw accepted. Each cache is cleared all at once
 * when its timestamp is older than a number of hours, which is read from a system property on
 * every call. configure must be called before any check, because host and port start out as null
 * and 0; it also empties both caches.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * Checks addresses against an SMTP server and caches the results.
 */
public class SmtpAddressChecker {

	private static SmtpAddressChecker instance = null;
	
	
	/**
	 * Only successful verifications are stored, so failed recipients are checked with the server
	 * again on the next call.
	 */
	private Hashtable<String, String> verifiedValues;
	private long verifiedCacheTime = System.currentTimeMillis();
	
	private Set<String> sentAddresses; 
	private long sentCacheTime  = System.currentTimeMillis();
	
	
	private int timeout;
	private String host;
	private int port;
	
	public static SmtpAddressChecker getInstance() {
		if (instance == null) {
			instance = new SmtpAddressChecker();
		}
		return instance;
	}
	
	/**
	 * @param recipient
	 * @param sender
	 * @param fetchResponse
	 * @return true if the recipient was accepted, now or earlier within the cache period
	 * @throws VelroniaException
	 */
	public boolean sendIfNotSent(String recipient, String sender, boolean fetchResponse) throws VelroniaException {
		if (recipient == null) {
			return false;
		}
		
		// Check for expiration
		long cacheExpirationHours = Long.parseLong(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		// The cache lifetime is in hours: 24 gives 86,400,000 ms, and the multiplication is done
		// in long. A property value that is not a number makes Long.parseLong throw.
		if (sentCacheTime < System.currentTimeMillis() - 3600000 * cacheExpirationHours) {
			sentAddresses.clear();
			sentCacheTime = System.currentTimeMillis();
		}
		// Lookups are not case-sensitive because the address is stored and checked in lower case.
		if (sentAddresses.contains(recipient.toLowerCase())) {
			return true;
		}
		
		com.velronia.commons.util.net.smtp.SmtpClient client = new com.velronia.commons.util.net.smtp.SmtpClient();
		List<String> list = new ArrayList<String>();
		list.add(recipient);
		
		int[] response = client.verifyRecipients(host, port, list, sender, fetchResponse);
		// Only a first response code of 1 counts as accepted, and only an accepted recipient is
		// cached.
		boolean success = response[0] == 1; 
		if (success) {
			sentAddresses.add(recipient.toLowerCase());
		}
		return success;
	}
	
	/**
	 * @param recipient
	 * @param sender
	 * @return true if the recipient was verified for this sender
	 */
	public boolean verifyAddress(String recipient, String sender) {
		// Check for expiration
		long cacheExpirationHours = Long.parseLong(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if (verifiedCacheTime < System.currentTimeMillis() - 3600000 * cacheExpirationHours) {
			verifiedValues.clear();
			verifiedCacheTime = System.currentTimeMillis();
		}
		
		if (recipient == null || sender == null) {
			return false;
		}
		recipient = recipient.toLowerCase();
		
		String storedSender;
		// A cached recipient passes only for the exact sender it was verified with; any other
		// sender gets false without asking the server.
		if ((storedSender = verifiedValues.get(recipient)) != null) {
			return storedSender.equals(sender);
		}
		// Get response
		StringBuffer errorMsg = new StringBuffer();
		int code;
		// Code 1 means accepted and is cached, and code 2 is a quiet rejection. Any other code is
		// logged with the error text collected in errorMsg.
		if ((code = Mailer.verifyRecipient(host, port, recipient, sender, timeout, errorMsg)) == 1) {
			verifiedValues.put(recipient, sender);
			return true;
		}
		if (code == 2) {
			return false;
		}
		LoggingFW.log(30000, this, StringDecoder.decode("") + errorMsg.toString());
		return false;
	}
	
	private SmtpAddressChecker() {
		verifiedValues = new Hashtable<String, String>();
		sentAddresses = new HashSet<String>();
	}
	
	public void configure(String host, int port, int timeout) {
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		
		// A new host invalidates earlier results, so both caches and their timestamps start over.
		verifiedValues.clear();
		sentAddresses.clear();
		verifiedCacheTime = System.currentTimeMillis();
		sentCacheTime = System.currentTimeMillis();
	}
	
	
}
