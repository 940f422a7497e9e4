/*
 * Keeps one shared instance that checks addresses against a configured mail host and remembers the
 * answers for a limited time. verifyRecipient asks an SMTP client to try the recipient and caches
 * only successes. verifyMailbox asks MimeWriter whether an address maps to a mailbox and caches
 * the confirmed pairing. configure must run first: until then host is null and port and timeout
 * are 0, and each call to it empties both caches.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class MailboxVerifier
{
	private static MailboxVerifier instance = null;
	private String host;
	private int port;
	private int timeout;
	private long validCacheTime;

	private Hashtable<String, String> manualLookupResults;
	/**
	 * Time when manualLookupResults was last emptied; verifyMailbox compares it against the expiry
	 * window.
	 */
	private long manualLookupCacheTime = System.currentTimeMillis();

	private Set<String> verifiedAddresses;

	public void configure(String host, int port, int timeout)
	{
		this.host = host;
		this.port = port;
		this.timeout = timeout;
		this.manualLookupResults.clear();
		this.verifiedAddresses.clear();
		this.manualLookupCacheTime = System.currentTimeMillis();
		this.validCacheTime = System.currentTimeMillis();
	}

	public static MailboxVerifier getInstance()
	{
		if (instance == null)
			instance = new MailboxVerifier();
		return instance;
	}

	private MailboxVerifier()
	{
		validCacheTime = System.currentTimeMillis();
		manualLookupResults = new Hashtable<String, String>();
		verifiedAddresses = new HashSet<String>();
	}

	public boolean verifyRecipient(String recipient, String sender, boolean o_ForceBypassMtaVerificationInTestMode) throws VelroniaException
	{
		if (recipient == null)
			return false;

		long maxHoursLong = Long.parseLong(System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));
		// The property holds hours, and multiplying by 3,600,000 gives milliseconds, so a value of
		// 2 empties the cache once it is older than 7,200,000 ms. A non-numeric property makes
		// parseLong throw before any lookup happens.
		if (this.validCacheTime < System.currentTimeMillis() - (maxHoursLong * 3600000L) )
		{
			verifiedAddresses.clear();
			this.validCacheTime = System.currentTimeMillis();
		}

		// Cache keys are lower-cased, so addresses that differ only in case share one entry.
		if (verifiedAddresses.contains(recipient.toLowerCase()))
			return true;

		com.velronia.commons.util.net.smtp.SmtpClient2 sender2 = new com.velronia.commons.util.net.smtp.SmtpClient2();
		List<String> list = new ArrayList<String>();
		list.add(recipient);
		int sendResults[] = sender2.sendToEach(host, port, list, sender, o_ForceBypassMtaVerificationInTestMode);
		// Only the first slot matters because the list holds a single recipient; a 1 there counts
		// as accepted and every other value as not.
		final boolean valid = sendResults[0] == 1;
		if (valid)
			verifiedAddresses.add(recipient.toLowerCase());

		return valid;
	}

	public boolean verifyMailbox(String emailAddressReceived, String mailbox)
	{
		long maxHoursLong = Long.parseLong(System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));
		if (this.manualLookupCacheTime < System.currentTimeMillis() - (maxHoursLong * 3600000L) )
		{
			manualLookupResults.clear();
			this.manualLookupCacheTime = System.currentTimeMillis();
		}

		if (emailAddressReceived == null || mailbox == null)
			return false;

		emailAddressReceived = emailAddressReceived.toLowerCase();
		String userResultWeHave = manualLookupResults.get(emailAddressReceived);
		// A cached address matches only the mailbox it was confirmed for; asking about a different
		// mailbox returns false without a new lookup.
		if (userResultWeHave != null)
			return userResultWeHave.equals(mailbox);

		StringBuffer sb = new StringBuffer();
		int responseCode = MimeWriter.checkMailbox(host, port, emailAddressReceived, mailbox, this.timeout, sb);
		if (responseCode == 1)
		{
			manualLookupResults.put(emailAddressReceived, mailbox);
			return true;
		}
		// a result of 2 is a plain rejection and is not logged
		if (responseCode == 2)
			return false;

		// Codes other than 1 and 2 are logged at level 30000 together with whatever checkMailbox
		// wrote into sb.
		LoggingFW.log(30000, this, unnamed.StringDecoder.decode("") + sb.toString());
		return false;
	}
}
