/*
 * Keeps one process-wide registry of IP addresses in two Hashtables: long-lived entries, each with
 * a status code and hit count, and short-lived recent entries for addresses that were checked and
 * passed. checkRequest asks checkAndCount whether the address is already known and, if not, passes
 * it to checkAddress. checkAddress tries a reverse-DNS list lookup and then a remote XML check,
 * storing flagged addresses through recordEntry and passed ones through recordRecent.
 * refreshFromRemote loads a line-per-address list, from a URL or a temp-file copy, into the
 * long-lived map as black-listed. startMaintenance runs a background loop that purges both maps.
 */
package com.velronia.commons.ipguard;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.IgnoreRules;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.xml.XmlConfig;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Singleton that keeps track of IP addresses, their hit counts and their status.
 */
public class IpAccessGuard {
	/**
	 * Per-address record: a new Entry starts with one hit, and createdAt and lastAccess come from
	 * the same clock read. status stays 0 for entries made by recordRecent, because only
	 * recordEntry assigns it.
	 */
	private static class Entry {
		public static final int STATUS_MANUAL = 1;
		public static final int STATUS_PURCHASE = 2;
		public static final int STATUS_REGISTERED = 3;
		public static final int STATUS_DNS_LISTED = 4;
		public static final int STATUS_BLACK_LISTED = 5;
		public static final int STATUS_LICENSE_KEY_CHECK = 6;
		
		int hits; 
		long createdAt;
		long lastAccess;
		/**
		 * Set only when recordEntry creates the entry; later hits never change it, even when a
		 * different status is passed.
		 */
		int status; // purchase=2, registration=3
		
		public Entry() {
			hits = 1;
			lastAccess = createdAt = System.currentTimeMillis();
		}
		
		/**
		 * Each of the six status codes maps to its own label; any other value, including the 0
		 * held by recent entries, yields an empty string.
		 */
		private String statusLabel() {
			if (status == 4)
				return StringDecoder.decode("");
			else if (status == 6)
				return StringDecoder.decode("");
			else if (status == 3)
				return StringDecoder.decode("");
			else if (status == 2)
				return StringDecoder.decode("");
			else if (status == 1)
				return StringDecoder.decode("");
			else if (status == 5)
				return StringDecoder.decode("");
			else 
				return "";
		}
		
		@Override
		public String toString() {
			// Combines the hit count, the formatted creation and last-access times and the status
			// label into one line.
			StringBuffer sb = new StringBuffer(StringDecoder.decode(""));
			sb.append(hits).append(StringDecoder.decode("")).append(TGlob.formatDate(createdAt)).append(StringDecoder.decode(""));
			sb.append(TGlob.formatDate(lastAccess)).append(StringDecoder.decode("")).append(statusLabel());
			return sb.toString();
		}
		
		public long getLastAccess() {
			return lastAccess;
		}
		
		public long getCreatedAt() {
			return createdAt;
		}
		
		public int getHits() {
			return hits;
		}
		
	}
	/**
	 * Thresholds indexed by status code; getCounter and setCounter only use indexes 1 to 6 of the
	 * seven slots.
	 */
	private int[] counters;
	private Hashtable<String, Entry> entries;
	/**
	 * hasEntry consults only this map, so an address found here skips the DNS and remote checks in
	 * checkAddress.
	 */
	private Hashtable<String, Entry> recentEntries; // All recent visits - live up to 10 minutes
	/**
	 * Updated only after a refresh parses its whole body; the initial 0 lets the first refresh run
	 * without waiting out the 30-minute gap.
	 */
	private long lastRefresh;
	/**
	 * Incremented by purgeOlderThan and removeEntry, never reset, and shown by buildReport.
	 */
	private int removedCount;
	
	private static IpAccessGuard instance = null;
	
	/**
	 * The first call runs the constructor, which may call refreshFromRemote and so do file or
	 * network I/O.
	 */
	public static IpAccessGuard getInstance() {
		if (instance == null) 
			instance = new IpAccessGuard();
		
				
		return instance;
	}
	
	/**
	 * Checks the setting property set by {@link #setFlag(boolean)}
	 */
	public static boolean isDisabledByProperty() {
		// True when the property named by settingName holds any non-empty value; setFlag writes
		// it.
		return System.getProperty(settingName, "").equalsIgnoreCase("") == false;
	}
	
	private boolean hasEntry(String ip) {
		
		Entry entry = (Entry) recentEntries.get(ip);
		if (entry != null)
			return true;
		else
			return false;
	}

	/**
	 * Removing keys while walking keys() is tolerated because Hashtable's key enumeration is not
	 * fail-fast; the null check covers a key removed by another thread between enumeration and
	 * get.
	 */
	public void purgeExpiredEntries() {

		for (Enumeration<String> e = recentEntries.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Entry entry = (Entry) recentEntries.get(key);
			// Example: at time 1,000,000 ms the cutoff is 400,000, so an entry last touched at
			// 399,999 is removed and one touched at 400,000 stays.
			if (entry != null && entry.lastAccess < System.currentTimeMillis() - 600000) { // 10 minutes in milliseconds
				recentEntries.remove(key);
				LoggingFW.log(10000, this, StringDecoder.decode("") + key + StringDecoder.decode(""));
			}
		}
	}
	
	public void recordAccess(String ip) {
		recordEntry(ip, Entry.STATUS_MANUAL);
	}
	
	/**
	 * Refreshes the remote list if due, then returns false for an unknown address or, when status
	 * is positive, for a status mismatch. It returns true only when hits exceed the threshold for
	 * status. Example: after setCounter(2, 3), a purchase entry with 3 hits gives false, and
	 * counting once more gives 4 and true.
	 */
	public boolean checkAndCount(String ip, boolean count, int status) {
	  refreshFromRemote();
		
	  Entry entry = entries.get(ip);
		
		if (entry == null)
			return false;
		else {
			if (status > 0) {
				if (entry.status != status)
					return false;
			}
			if (count) {
				entry.hits++;
				entry.lastAccess = System.currentTimeMillis();
			}
			
			// With status 0, getCounter returns 0 and a new entry already has one hit, so any
			// known address returns true.
			if (entry.hits > getCounter(status))
				return true;
			else
				return false;
		}
	}
	
	public boolean checkAndCount(String ip, boolean count) {
		return checkAndCount(ip, count, 0);
	}
	
	/**
	 * Returns the live map itself, so callers see later changes and can modify the registry.
	 */
	public Map<String, Entry> getEntries() {
		return entries;
	}
	
	/**
	 * Save an IP with a status to the cache
	 * 
	 * @param ip
	 * @param status
	 */
	public void recordEntry(String ip, int status) {
		
		// When a particular system property value is set, addresses listed by IgnoreRules are
		// never recorded.
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode("")))
			if (IgnoreRules.getInstance().isListed(ip))
				return;
	  
		// Black-listed addresses skip the host-name filter, so loading the remote list does no
		// reverse lookups.
		if (status != Entry.STATUS_BLACK_LISTED) {
			DnsResolver.lookupPtrRecords(ip).toLowerCase();
			String hostName = DnsResolver.lookupPtrRecords(ip).toLowerCase();
			// An address whose reverse host name ends with any of these suffixes is not recorded
			// at all.
			if (hostName.endsWith(StringDecoder.decode("")) ||
					hostName.endsWith(StringDecoder.decode("")) ||
					hostName.endsWith(StringDecoder.decode("")) ||
					hostName.endsWith(StringDecoder.decode("")) ||
					hostName.endsWith(StringDecoder.decode("")) ||
					hostName.endsWith(StringDecoder.decode("")) ||
					hostName.endsWith(StringDecoder.decode("")) ||
					hostName.endsWith(StringDecoder.decode("")) ||
					hostName.endsWith(StringDecoder.decode(""))) {
				return;
			}
		}
		Entry entry = (Entry) entries.get(ip);
		
		// A new entry takes the given status with one hit; an existing one only gains a hit and a
		// fresh lastAccess.
		if (entry == null) {
			entry = new Entry();
			entry.status = status;
			entries.put(ip, entry);
		} else {
			entry.hits++;
			entry.lastAccess = System.currentTimeMillis();
		}
	}
	
	/**
	 * Remove entries that are older than the specified number of days
	 * 
	 * @param days
	 */
	public void purgeOlderThan(int days) {
		for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Entry entry = (Entry) entries.get(key);
			// The long cast keeps the product from overflowing int: 30 days is 2,592,000,000 ms,
			// above the int maximum of 2,147,483,647.
			if (entry != null && entry.lastAccess < System.currentTimeMillis() - ((long)days * 24 * 60 * 60 * 1000)) {
				// Counted only if this call actually removed the key, since another thread may
				// have removed it first.
				if (entries.remove(key) != null)
					removedCount++;
			}
		}
	}
	
	/**
	 * Return a list of Entries. This call returns a snapshot of the data
	 */
	public List<String[]> getEntrySnapshot() {
		// Builds new rows of address, created time, last access, hits and status label, so later
		// map changes do not alter them; black-listed entries are left out.
		List<String[]> list = new ArrayList<>(entries.size());
		Entry entry;
		String key;
		for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
		  key = (String) e.nextElement();
			entry = (Entry) entries.get(key);
			
			if (entry != null && entry.status == Entry.STATUS_BLACK_LISTED) 
				continue; // Skip black listed entries
			
			if (entry != null) {
				String[] str = new String[5];
				str[0] = key;
				str[1] = TGlob.formatDate(entry.createdAt);
				str[2] = TGlob.formatDate(entry.lastAccess);
				str[3] = "" + entry.hits;
				str[4] = entry.statusLabel();
				list.add(str);
			}
		}
		
		return list;
	}
	
	/**
	 * Out-of-range codes give 0, which makes every known entry pass the threshold in
	 * checkAndCount.
	 */
	public int getCounter(int status) {
		if (status < 1 || status >= counters.length)
			return 0;
		else
			return counters[status];
	}
	
	/**
	 * Synchronized so that two refreshes never run at once. After a successful load it waits 30
	 * minutes (1,800,000 ms) before loading again, while a failed load leaves lastRefresh
	 * unchanged so the next call retries.
	 */
	private synchronized void refreshFromRemote() {
		if (isDisabledByProperty() == false)
			return; // Only refresh if flag is set
		
		if (lastRefresh + (1000 * 60 * 30) > System.currentTimeMillis())
			return;
		
		String url = StringDecoder.decode("");
		try {
			File localFile = new File(TempFileManager2.getInstance().getTempDir(), StringDecoder.decode(""));
			String body;
			// The cached file is used if it is non-empty and was modified within the last 5 hours
			// (18,000,000 ms); otherwise the list is fetched again.
			if (localFile.exists() && localFile.length() > 0 && (localFile.lastModified() + (1000 * 60 * 60 * 5)) > System.currentTimeMillis()) {
				body = TGlob.getFileContents(localFile); // Read from file
			} else {
				body = TGlob.fetchUrl(url);
				// Only bodies longer than 1000 characters are written to the cache, so a short
				// reply is never reused as the list.
				if (body != null && body.length() > 1000) 
					TGlob.saveToFile(localFile, body);
			}
				
			StringReader sr = new StringReader(body);
			LineNumberReader lnr = new LineNumberReader(sr);
			String line;
			// Each non-empty line is taken as one address; an address that repeats only adds hits
			// to its entry.
			while ((line = lnr.readLine()) != null) {
				if (line.isEmpty()) 
					continue;
				recordEntry(line, Entry.STATUS_BLACK_LISTED); 
			}
			lastRefresh = System.currentTimeMillis();
		} catch (VelroniaException se) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + se.getMessage());
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + ioe.getMessage());
		}
	}
	
	/**
	 * Same counts as buildReport, without the per-entry lines.
	 */
	public String getSummary() {
		return buildReport(false);
	}

	/**
	 * Return list of entries as text
	 */
	public List<String> listEntries() {
		Entry entry;
		List<String> list = new ArrayList<>(entries.size());
		String key;
		for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
		  key = (String) e.nextElement();
			entry = (Entry) entries.get(key);
			list.add(StringDecoder.decode("") + key + StringDecoder.decode("") + entry.toString());
		}
		return list;
	}

	/**
	 * Recent entries keep status 0; a repeat check only bumps hits and lastAccess.
	 */
	private void recordRecent(String ip) {
		Entry entry = (Entry) recentEntries.get(ip);
		if (entry == null) {
			entry = new Entry();
			recentEntries.put(ip, entry);
		} else {
			entry.hits++;
			entry.lastAccess = System.currentTimeMillis();
		}
	}
	
	/**
	 * Checks the IP address given as the first argument or prompted for
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		String ip = null;
		if (args.length == 0) {
			ip = TGlob.prompt(StringDecoder.decode(""), "");
		} else {
			ip = args[0];
		}
		
		if (ip == null || TGlob.isValidIP(ip) == false) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		if (IpAccessGuard.getInstance().checkAddress(ip)) {
			System.out.println(StringDecoder.decode(""));
		} else {
			System.out.println(StringDecoder.decode(""));
		}		
		return;
	}
	
	public Map<String, Entry> getRecentEntries() {
		return recentEntries;
	}
	
	/**
	 * Each call starts another thread whose loop never ends. Every 60 seconds it purges entries
	 * idle longer than days and recent entries idle over 10 minutes, then logs both map sizes; an
	 * interrupt only skips to the next pass.
	 */
	public void startMaintenance(final int days) {

		Runnable maintenance = new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(60000);
						purgeOlderThan(days); 
						purgeExpiredEntries();
						LoggingFW.log(10000, this, StringDecoder.decode("") + recentEntries.size() 
						        + StringDecoder.decode("") + entries.size());
					} catch (InterruptedException ie) {
					}
				}
			}
		};
		new Thread(maintenance).start();
		LoggingFW.log(20000, this, StringDecoder.decode(""));	
	}
	
	/**
	 * A session attribute makes each session get at most one full check. A known address of any
	 * status returns false without marking the session; otherwise the session is marked, local
	 * addresses are skipped, and the result of checkAddress is returned.
	 */
	public boolean checkRequest(HttpServletRequest req) {

	  // Check if this session has been checked before
	  if (req.getSession().getAttribute(StringDecoder.decode("")) != null) 
			return false; 
		
	  String ip = ClientIpResolver.getClientIp(req);
	  
	  if (checkAndCount(ip, false))
	    return false; // This IP is known
		else
		  req.getSession().setAttribute(StringDecoder.decode(""), true); // Avoid future processing in this session
		
		// Ignore requests from local interface
		if (NetworkUtils.isLocalAddress(ip))
			return false;

		return checkAddress(ip);
	}

	/**
	 * Remove entry for IP address
	 * 
	 * @param ip
	 * @return
	 */
	public boolean removeEntry(String ip ) {
		// Affects only the long-lived map; a recent entry for the same address stays.
		if (entries.remove(ip) != null) {
			removedCount++;
			return true;
		} else
			return false;
	}
	
	/**
	 * Performs a reverse DNS lookup and then a remote check of the address.
	 * Addresses that pass are recorded in the recent entries.
	 * 
	 * @return true if one of the checks flags the address
	 */
	private boolean checkAddress(String ip) {
		// With this system property unset, both checks are skipped and nothing is recorded.
		if (System.getProperty(StringDecoder.decode(""), "").equals(""))
			return false;

		if (hasEntry(ip)) {
			recordRecent(ip);
			return false; // Has been checked recently
		}

		// Perform reverse DNS lookup
		try {
			// Builds a reverse-name query from the address; an answer without the expected prefix
			// falls through to the remote check.
			String str = DnsResolver.toReverseNameChecked(ip) + StringDecoder.decode("");
			str = DnsResolver.getInstance().lookupName("", str);
			if (!str.equals("") && !str.equals("") && str.startsWith(StringDecoder.decode(""))) {
				recordEntry(ip, Entry.STATUS_DNS_LISTED);
				LoggingFW.log(20000, this, ip + StringDecoder.decode("") + str);
				return true;
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		// Without this property set, the address is only recorded as recent and passes.
		if (System.getProperty(StringDecoder.decode(""), "").equals("")) {
			recordRecent(ip);
			return false;
		}
		
		// Remote check
		String param = StringDecoder.decode("") + ip;
		try {
			String body = TGlob.fetchUrl(param);
			XmlConfig xml = new XmlConfig(body);
			String str = xml.getValue(StringDecoder.decode(""));
			// A value of "yes", in any case, records the address with purchase status.
			if (str != null && str.equalsIgnoreCase("yes")) {
				recordEntry(ip, Entry.STATUS_PURCHASE);
				LoggingFW.log(10000, this, ip + StringDecoder.decode(""));
				return true;
			}
			recordRecent(ip);
			return false;
		} catch (VelroniaException se) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + se.getMessage());
			recordRecent(ip); // If things don't work, don't block unknowingly
			return false;
		}
	}

	/**
	 * Return list of recent entries
	 */
	public List<String> listRecentEntries() {
		Entry entry;
		List<String> list = new ArrayList<>(recentEntries.size());
		String key;
		for (Enumeration<String> e = recentEntries.keys(); e.hasMoreElements();) {
		  key = (String) e.nextElement();
			entry = (Entry) recentEntries.get(key);
			list.add(StringDecoder.decode("") + key + StringDecoder.decode("") + entry.toString());
		}
		return list;
	}

	/**
	 * Passing false writes an empty value, which makes isDisabledByProperty return false.
	 */
	public static void setFlag(boolean firstTime) {
	  if (firstTime)
	    System.setProperty(settingName, StringDecoder.decode(""));
	  else
	    System.setProperty(settingName, "");
	}
	
	/**
	 * One pass counts entries per status and finds the earliest createdAt, starting from now, so
	 * an empty map reports the current time. Status 6 and status 0 fall into none of the counters,
	 * and the total leaves out black-listed entries.
	 */
	public String buildReport(boolean includeData) {
		int registration=0, purchase=0, manual=0, dnsListed=0, blackListed=0;
		long oldest = System.currentTimeMillis();
		
		StringBuffer sb = new StringBuffer();
		StringBuffer sb1 = new StringBuffer();
		
		sb1.append(StringDecoder.decode(""));

		String key; 
		Entry entry;
		for (Enumeration<String> e = entries.keys(); e.hasMoreElements();) {
		  key = (String) e.nextElement();
			entry = (Entry) entries.get(key);
			if (entry.status == Entry.STATUS_MANUAL) 
				manual++;
			else if (entry.status == Entry.STATUS_PURCHASE) 
				purchase++;
			else if (entry.status == Entry.STATUS_REGISTERED) 
				registration++;
			else if (entry.status == Entry.STATUS_DNS_LISTED)
				dnsListed++;
			else if (entry.status == Entry.STATUS_BLACK_LISTED)
				blackListed++;
			
			if (includeData) {
				sb1.append(key).append(StringDecoder.decode("")).append(entry.toString()).append(StringDecoder.decode(""));
			}
			
			if (entry.createdAt < oldest) {
				oldest = entry.createdAt;
			}
		}
		
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(TGlob.formatDate(oldest)).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(removedCount).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(purchase).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(dnsListed).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(manual).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(blackListed).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(registration).append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode("")).append(purchase + manual + registration + dnsListed).append(StringDecoder.decode(""));
	
		if (includeData)
			sb.append(sb1.toString());
    
		return sb.toString(); 
	}
	
	/**
	 * Every threshold starts at 0, so checkAndCount treats any known address as over the limit
	 * until setCounter raises it.
	 */
	private IpAccessGuard() {
		entries = new Hashtable<String, Entry>();
		recentEntries = new Hashtable<String, Entry>();
		counters = new int[7];
		removedCount = 0;
		lastRefresh = 0;
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 0;
		}
		if (isDisabledByProperty())
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		
		refreshFromRemote();
	}
	
	public static final String settingName = "";

	/**
	 * Codes outside 1 to 6 are ignored.
	 */
	public void setCounter(int status, int value) {
		if (status < 1 || status >= counters.length) 
			return;
		else
			counters[status] = value; 
	}
}
