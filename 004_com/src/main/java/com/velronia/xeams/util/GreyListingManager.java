/*
 * Decides whether mail from a client IP should be temporarily rejected (grey listed) or let
 * through. checkGreyListing first runs a chain of exemptions: empty sender, license, the per-mode
 * enable switches, relay permission, the access list, excluded domains and IPs, and private
 * ranges. Only after all of these does it consult per-IP state, where pendingEntries holds the
 * first sender and recipient seen from each IP and passedAddresses holds IPs that retried with the
 * same pair after the wait. The exclusions come from a file in the config directory, read when
 * getInstance first builds the singleton and re-read by saveExcludedDomains. purgeExpired drops
 * expired pending records at most about once a minute.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddress;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GreyListingManager
{
	public static final String		GREYED_PREFIX	= "GREYED  - ";
	public static final String		PASSED_PREFIX	= "PASSED  - ";
	public static final String		WAITING_PREFIX	= "WAITING - ";
	public static final String		REMOVED_PREFIX	= "REMOVED - ";
	public static final int			RESULT_ERROR	= 0;
	public static final int			RESULT_GREYED	= 1;
	public static final int			RESULT_ALLOW	= -1;
	private static final String		EXCLUDED_DOMAINS_FILE = "ExcludedDomainsForGreyListing.dat";

	private static GreyListingManager	INSTANCE		= null;
	/**
	 * Keyed by the IP as converted by IpAddress.ipToLong; each record stores the first sender as
	 * its key, the first recipient as its label, and its creation time.
	 */
	private Hashtable<Long, TimedRecord>	pendingEntries = new Hashtable<>();
	/**
	 * Nothing in this class removes entries, so an IP that has passed is allowed from then on.
	 */
	private Set<Long>					passedAddresses					= new HashSet<>();
	private Set<String>					excludedDomains					= new HashSet<>();
	private Set<String>					excludedAddresses				= new HashSet<>();
	/**
	 * Starts at 0 so that the first purgeExpired call always runs.
	 */
	private long lastPurgeTime = 0;

	private GreyListingManager()
	{
		super();
	}

	/**
	 * Returns RESULT_GREYED if the message should be temporarily rejected, RESULT_ALLOW if it may pass
	 * and RESULT_ERROR if the IP address cannot be parsed.
	 * 
	 * @param ip
	 * @param sender
	 * @param recipient
	 * @param isProxy
	 * @return
	 */
	public int checkGreyListing(final String ip, final String sender, final String recipient, final boolean isProxy)
	{
		// A missing or blank sender is allowed without creating any grey-listing state for the IP.
		if (sender == null || sender.trim().length() == 0) return RESULT_ALLOW;

		// A sender equal to this fixed string dumps the pending table to the log, then checking
		// continues as usual.
		if ( sender.equalsIgnoreCase(unnamed.h.k("") ) )
			logPendingEntries();
		
		
		if (!LicenseManager2.getInstance().isLicenseValid()) return RESULT_ALLOW;

		// Staging and proxy traffic have separate enable switches, and isProxy picks which one
		// applies.
		if ( !isProxy && !AppConfig.getInstance().isGreyListingEnabledForStaging() )
			return RESULT_ALLOW;
		
		if ( isProxy && !AppConfig.getInstance().isGreyListingEnabledForProxy() )
			return RESULT_ALLOW;
	
		// If the staging server has explicitly allowed this relay, then exclude it from grey listing
		//
		if ( !isProxy )
		{
			if (RelayPermissionChecker.getInstance().isRelayAllowed(ip, sender) )
				return RESULT_ALLOW;
		}
		
		// When this option is set, IPs accepted by AccessListManager skip grey listing entirely.
		if ( AppConfig.getInstance().isOffice365ExcludedFromGreyListing() )
		{
			if ( AccessListManager.getInstance().isAllowed(ip) )
				return RESULT_ALLOW;
		}

		// Both domains are lowercased to match the excluded entries, which are stored in
		// lowercase.
		String senderDomain = EmailAddressUtil.getDomain(sender).toLowerCase();
		String recipientDomain = EmailAddressUtil.getDomain(recipient).toLowerCase();
		
		for (String d : excludedDomains)
		{
			// An entry starting with this marker matches as a suffix once its first character is
			// dropped: an entry made of the marker plus "example.com" allows sender domain
			// "mail.example.com". Any other entry must equal the domain exactly.
			if ( d.startsWith( unnamed.h.k("") ) )
			{
				String d2 = d.substring(1);
				
				if ( senderDomain.endsWith(d2) )
					return RESULT_ALLOW;
			}
			else if ( d.equalsIgnoreCase(senderDomain) )
				return RESULT_ALLOW;


			// Recipient domains are matched the same way only when this system property equals the
			// string from h.k; when the property is unset, the default "false" is compared
			// instead.
			if ( System.getProperty("exclude.recipient.domain.for.grey.listing", "false" ).equals(unnamed.h.k("")) )
			{
				if ( d.startsWith( unnamed.h.k("") ) )
				{
					String d2 = d.substring(1);
					
					if ( recipientDomain.endsWith(d2) )
						return RESULT_ALLOW;
				}
				else if ( d.equalsIgnoreCase(recipientDomain) )
					return RESULT_ALLOW;
			}
		}

		// This is an exact string match against the lines of the exclusions file that parsed as
		// IPs.
		if ( excludedAddresses.contains(ip) )
			return RESULT_ALLOW;
		
		// Private-range IPs are allowed before parsing, so they never enter the pending or passed
		// tables.
		if (NetworkUtils.isInPrivateRange(ip) )
			return RESULT_ALLOW;
		
		long key;
		try
		{
			new IpAddress();
			key = IpAddress.ipToLong(ip);
		}
		catch(InvalidInputException e)
		{
			return RESULT_ERROR;
		}
		
		// Once an IP has passed, later mail from it is allowed regardless of sender or recipient.
		if (passedAddresses.contains(key) )
			return RESULT_ALLOW;

		TimedRecord record = pendingEntries.get(key);
		// if we are examining the email first time, add it to the cache
		if (record == null)
		{
			// On the first attempt from an IP, its sender and recipient are recorded and the mail
			// is greyed.
			record = new TimedRecord(sender, recipient);
			pendingEntries.put(key, record);
			LoggingFW.log(10000, "GREY_LISTING", 
					GREYED_PREFIX + ip + unnamed.h.k("") + sender + unnamed.h.k("") + recipient);

			purgeExpired();
			return RESULT_GREYED;
		}

		// see we have been waiting long enough
		int gt = Integer.parseInt(System.getProperty(unnamed.h.k(""), unnamed.h.k("")));
		// The wait is in minutes and comes from a system property. With a value of 5, the record
		// must be older than now minus 300000 ms.
		boolean waited_long_enough = record.getCreatedAt() < System.currentTimeMillis() - 1000L * 60 * gt;
		
		// Passing needs both the wait and the same sender and recipient as the first attempt,
		// compared ignoring case. A retry with a different pair keeps the original record and
		// stays greyed.
		if (waited_long_enough && 
				sender.equalsIgnoreCase(record.getKey()) && recipient.equalsIgnoreCase(record.getLabel()) )
		{
			passedAddresses.add(key);
			pendingEntries.remove(key);
			purgeExpired();
			LoggingFW.log(10000, "GREY_LISTING", 
					PASSED_PREFIX + ip + unnamed.h.k("") + sender + unnamed.h.k("") + recipient);

			return RESULT_ALLOW;
		}
		
		// Only the last-touched time is updated, so the creation time that governs the wait stays
		// unchanged.
		record.setLastTouched(System.currentTimeMillis());
		LoggingFW.log(10000, "GREY_LISTING", 
				WAITING_PREFIX + ip + unnamed.h.k("") + sender + unnamed.h.k("") + recipient);
		return RESULT_GREYED;
	}

	

	private void logPendingEntries()
	{
		// Resetting lastPurgeTime here holds off the next purge for another minute.
		lastPurgeTime = System.currentTimeMillis();
		for (Enumeration<Long> e = pendingEntries.keys(); e.hasMoreElements();)
		{
			Long key = e.nextElement();
			TimedRecord record = pendingEntries.get(key);
			LoggingFW.log(10000, "GREY_LISTING", IpAddress.longToIp(key) + record.toString() );
		}
	}


	private void loadExcludedDomains()
	{
		// Entries are added to the existing sets without clearing them first.
		File f = new File(AppConfig.getConfigPath(), EXCLUDED_DOMAINS_FILE);
		createDefaultFileIfMissing(f);
		
		try
		{
			FileReader r = new FileReader(f);
			LineNumberReader reader = new LineNumberReader(r);
			String s;
			
			while ( (s = reader.readLine()) != null)
			{
				// Lines that parse as IPs go to excludedAddresses; every other line, including
				// blank ones, is treated as a domain.
				if ( TGlob.isValidIP(s) )
					excludedAddresses.add(s);
				//	Other entries are domains, stored in lowercase
				else
					excludedDomains.add( s.toLowerCase() );
			}
			
			reader.close();
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}

	/**
	 *	@param excludedDomains file contents, one entry per line
	 */
	public void saveExcludedDomains(String excludedDomains)
	{
		// The string is written as the whole file and then reloaded into the in-memory sets.
		TGlob.saveToFile(new File(AppConfig.getConfigPath(), EXCLUDED_DOMAINS_FILE), excludedDomains);
		loadExcludedDomains();
	}
	
	
	
	public String readExcludedDomains(String separator)
	{
		File f = new File(AppConfig.getConfigPath(), EXCLUDED_DOMAINS_FILE);
		createDefaultFileIfMissing(f);
		
		StringBuffer sb = new StringBuffer();
		try
		{
			FileReader r = new FileReader(f);
			LineNumberReader reader = new LineNumberReader(r);
			String s;
			
			while ( (s = reader.readLine()) != null)
				sb.append(s).append(separator);
			reader.close();
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return sb.toString();
	}

	/**
	 * Writes the default content to the file if it does not exist yet
	 * @param f
	 */
	private void createDefaultFileIfMissing(File f)
	{
		if ( f.exists() )
			return;
		
		// The file is written as seven fixed lines joined by CRLF, with no trailing separator.
		String sep = "\r\n";
		
		StringBuilder sb = new StringBuilder();
		sb.append(unnamed.h.k("")).append(sep);
		sb.append(unnamed.h.k("")).append(sep);
		sb.append(unnamed.h.k("")).append(sep);
		sb.append(unnamed.h.k("")).append(sep);
		sb.append(unnamed.h.k("")).append(sep);
		sb.append(unnamed.h.k("")).append(sep);
		sb.append(unnamed.h.k("") );
		
		TGlob.saveToFile(f, sb.toString() );
	}

	/**
	 * Purges expired records from the pending table, at most once a minute
	 */
	private synchronized void purgeExpired()
	{
		// Runs only if about 60010 ms have elapsed: with lastPurgeTime 0 and now 60000, the test 0
		// > -10 returns, while at 60011, 0 > 1 fails and the purge proceeds.
		if ( lastPurgeTime > System.currentTimeMillis() - 60000L - 10 )
			return;
		
		lastPurgeTime = System.currentTimeMillis();
		
		// Expired keys are collected first and removed afterwards, so the table is not changed
		// while it is being enumerated.
		List<Long> al = new ArrayList<Long>();
		for ( Enumeration<Long> e = pendingEntries.keys(); e.hasMoreElements(); )
		{
			Long key = e.nextElement();
			TimedRecord record = pendingEntries.get(key);

			if ( record.isExpired() )
				al.add(key);
		}

		for ( Iterator<Long> e = al.iterator(); e.hasNext(); )
		{
			Long key = e.next();
			TimedRecord r = pendingEntries.remove(key);
			// An entry may already be gone if another call removed it between the scan and the
			// removal.
			if ( r == null ) continue;
			LoggingFW.log(10000, "GREY_LISTING", 
					REMOVED_PREFIX + IpAddress.longToIp(key) + unnamed.h.k("") + r.getKey() + unnamed.h.k("") + r.getLabel() );
		}
	}

	public void addExcludedDomain(String domain) {
		if ( domain == null )
			return;
		
		try {
			// Only the extracted domain is stored, in memory only and not written to the file; if
			// anything throws, the error is logged and nothing is added.
			domain = EmailAddressUtil.getDomain(domain);
			excludedDomains.add(domain.toLowerCase() );
		} catch (Throwable e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}
	
	public static GreyListingManager getInstance()
	{
		if ( INSTANCE == null )
		{
			INSTANCE = new GreyListingManager();
			// Exclusions are loaded once, when the singleton is created, which also writes the
			// default file if it is missing.
			INSTANCE.loadExcludedDomains();
		}
		return INSTANCE;
	}
}
