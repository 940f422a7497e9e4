/*
 * Keeps in-memory counters for string keys, such as client addresses, and uses them to decide
 * whether a request's client gets a license check. checkRequest marks the session, tests the
 * address with exceedsLimit, then calls verifyLicense, which tries a DNS query and then an XML
 * document fetched by URL. Successes go into entries at level 4 or 2, while rejections go into
 * sessionEntries. A remote key list, fetched at most every 30 minutes and cached in a temp file,
 * adds level 5 keys. One shared instance holds both tables, the per-level limits and a removal
 * counter, and an optional thread purges both tables every minute.
 */
package com.velronia.commons.l;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.TempFiles;
import com.velronia.commons.util.FriendlyIPAddresses;
import com.velronia.commons.util.xml.XmlConfig;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;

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

public class UsageTracker {

	/**
	 * Built lazily by getInstance; its constructor already runs a first remote refresh.
	 */
	private static UsageTracker instance = null;
	
	/**
	 * Tracked keys and their counters; level 5 keys here come from the remote list.
	 */
	private Hashtable<String, UsageEntry> entries = new Hashtable<String, UsageEntry>();
	/**
	 * Keys that failed a license check, consulted by verifyLicense so repeat requests skip the
	 * lookups; purgeExpired drops those idle over 10 minutes.
	 */
	private Hashtable<String, UsageEntry> sessionEntries = new Hashtable<String, UsageEntry>();
	public static final String EMPTY = "";
	
	/**
	 * Limits per level for exceedsLimit; only indexes 1 to 6 can be set, and getLevelCount answers
	 * 0 for level 0.
	 */
	private int levelCounts[] = new int[7];
	/**
	 * Raised only when removeEntry or purgeOlderThan actually removes a key; reported by
	 * buildReport.
	 */
	private int removedCount = 0;
	/**
	 * Time of the last completed refresh; stays 0 until one completes, so a failed refresh is
	 * retried on the next call.
	 */
	private long lastRefresh = 0;
	
	private boolean hasSessionEntry(String key) {
		UsageEntry entry = sessionEntries.get(key);
		if (entry != null) {
			return true;
		} else {
			return false;
		}		
	}	
	
	/**
	 * Out-of-range levels, including 0 and 7 or more, give 0, so any entry with count 1 or more
	 * exceeds them.
	 */
	public int getLevelCount(int level) {
		if (level >= 1 && level < levelCounts.length) {
			return levelCounts[level];
		} else {
			return 0;
		}
	}
	
	/**
	 * Order follows the Hashtable enumeration, not insertion order.
	 */
	public List<String> listSessionEntries() {
		List<String> list = new ArrayList<String>(sessionEntries.size());
		Enumeration<String> keys = sessionEntries.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Object ue = sessionEntries.get(key);
			list.add(StringDecoder.decode("") + key + StringDecoder.decode("") + ue.toString());
		}
		return list;
	}
	
	public static UsageTracker getInstance() {
		if (instance == null) {
			instance = new UsageTracker();
		}
		return instance;
	}
	
	/**
	 * Takes the path from the first argument or else from a FileUtil property, and prints one of
	 * three fixed messages depending on whether the file exists and whether verifyLicense accepts
	 * the path string.
	 */
	public static void main(String[] args) {
		String file = null;
		if (args.length == 0) {
			file = FileUtil.getProperty(StringDecoder.decode(""), EMPTY);
		} else {
			file = args[0];
		}
		if (file != null && FileUtil.exists(file)) {
			if (getInstance().verifyLicense(file)) {
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}
		} else {
			System.out.println(StringDecoder.decode(""));
		}
	}
	
	/** 
	 * Removes session entries that have not been accessed for 10 minutes.
	 */
	public void purgeExpired() {
		// Ten minutes is 600000 ms.
		long cutoff = System.currentTimeMillis() - 10 * 60 * 1000 ;
		// Hashtable key enumerations are not fail-fast, so removing inside this loop does not
		// throw.
		Enumeration<String> keys = sessionEntries.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			UsageEntry entry = sessionEntries.get(key);
			if (entry != null && entry.getLastAccess() < cutoff) {
				sessionEntries.remove(key);
				LoggingFW.log(10000, this, StringDecoder.decode("") + key + StringDecoder.decode(""));
			}
		}		
	}

	/**
	 * Writes the system property that isEnabled reads; while disabled, refreshRemoteList does
	 * nothing.
	 */
	public static void setMode(boolean enabled ) {
		if (enabled) {
			System.setProperty("", StringDecoder.decode(""));
		} else {
			System.setProperty("", "");
		}
	}
	
	/**
	 * @return true if enabled, false if not
	 */
	public static boolean isEnabled() {
		if (System.getProperty("", 
				"").equalsIgnoreCase("")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Levels outside 1 to 6 are ignored.
	 */
	public void setLevelCount(int level, int value) {
		if (level >= 1 && level < levelCounts.length) {
			levelCounts[level] = value;
		}
	}
	
	public List<String> listEntries() {
		List<String> list = new ArrayList<String>(entries.size());
		Enumeration<String> keys = entries.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Object ue = entries.get(key);
			list.add(StringDecoder.decode("") + key + StringDecoder.decode("") + ue.toString());
		}
		return list;
	}
	
	/**
	 * A new key starts at count 1 and level 1; an existing key gains 1 and keeps its level.
	 */
	public void recordOnce(String key) {
		recordAccess(key, 1);
	}

	/**
	 * Same as exceedsLimit, without filtering by level.
	 * @param key
	 * @param record
	 * @return
	 */
	public boolean isAllowed(String key, boolean record) {
		// Level 0 skips the level filter and compares against a limit of 0, so any tracked key
		// returns true and an unknown key false.
		return exceedsLimit(key, record, 0);
	}
	
	/**
	 * Pull down remote list
	 */
	private synchronized void refreshRemoteList() {
		if (!isEnabled()) {
			return;
		}
		
		// Refresh at most every 30 minutes
		if (lastRefresh + 30 * 60 * 1000 <= System.currentTimeMillis()) {
			String url = StringDecoder.decode("");
			try {
				File file = new File(TempFiles.getInstance().getTempDir(),
						StringDecoder.decode(""));
				String content = null;
				// Read the local file if it is not empty and not expired.
				if (!file.exists() || file.length() <= 0 || file.lastModified() + 300 * 60 * 1000 <= System.currentTimeMillis()) {
					content = FileUtil.readUrl(url);
					// Content of 1000 characters or fewer is still parsed but not written, so the
					// next refresh fetches again.
					if (content != null && content.length() > 1000) {
						// Cache only content of a plausible size
						FileUtil.writeFile(file, content);
					}
				} else {
					content = FileUtil.readFile(file);
				}
				// One key per line
				StringReader reader = new StringReader(content );
				LineNumberReader reader2 = new LineNumberReader(reader);
				String line;
				while ( (line = reader2.readLine()) != null) {
					if (line.isEmpty()) {
						continue;
					}
					// A line already tracked gains 1 count and keeps its old level instead of
					// becoming level 5.
					recordAccess(line, 5);
				}
				// Set only after parsing completes, so after a caught exception the next call
				// retries.
				lastRefresh = System.currentTimeMillis();
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			} catch (IOException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			}
		}
	}
	
	/**
	 * Starts a thread that purges entries older than given number of days 
	 */
	public void startPurgeThread(final int days) {
		// Every minute: drops entries idle longer than the given days, then idle session entries,
		// then logs both table sizes. An interrupt only ends the current sleep early.
		Runnable run = new Runnable() {
			public void run() {
				while ( true ) {
					try {
						Thread.sleep(1000 * 60);
						purgeOlderThan(days);
						purgeExpired();
						LoggingFW.log(10000, this, StringDecoder.decode("") 
								+ sessionEntries.size() + StringDecoder.decode("") + entries.size());
					} catch (InterruptedException e) {
						// do nothing
					}
				}
			}
		};
		// Each call starts another thread, and the loop has no exit.
		new Thread(run).start();
		LoggingFW.log(20000, this, StringDecoder.decode(""));
	}
	
	/**
	 * @return all entries being tracked.
	 */
	public Map<String, UsageEntry> getEntries() {
		// Returns the live table, not a copy, so callers' changes affect tracking.
		return entries;
	}
	
	/**
	 * @return true if the entry's count exceeds the configured count of the given level
	 */
	public boolean exceedsLimit(String key, boolean record, int level) {
		// Any check may first run a refresh, which can block on file or network IO under the
		// instance lock.
		refreshRemoteList();
		UsageEntry entry = entries.get(key);
		if (entry == null) {
			return false;
		} else {
			// With a positive level, a key stored at another level returns false and is not
			// counted.
			if (level > 0 && entry.level != level) {
				return false;
			} 
			if (record) {
				// Counting comes before the comparison: with limit 3 and count 3, a recorded call
				// makes count 4, and 4 > 3 returns true.
				entry.count++;
				entry.lastAccess = System.currentTimeMillis();
			}
			if (entry.getCount() > getLevelCount(level)) {
				return true;
			} else {
				return false;
			}	
		}
	}
	
	public void recordAccess(String key, int level) {
		// In the mode selected by this property, friendly keys are skipped before any counting.
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			// In this mode whitelisted keys are not recorded
			if (FriendlyIPAddresses.getInstance().isIPFriendly(key)) {
				return;
			}
		}
		
		// Level 5 keys skip DNS; other keys are resolved to a host name and dropped when it ends
		// with any of the excluded suffixes.
		if (level != UsageEntry.LEVEL_5) {
			DnsLookup.resolveHost(key).toLowerCase();

			// Hosts under the excluded domains are not tracked
			String host = DnsLookup.resolveHost(key).toLowerCase();
			if (host.endsWith(StringDecoder.decode("")) 
					|| host.endsWith(StringDecoder.decode(""))
					|| host.endsWith(StringDecoder.decode(""))
					|| host.endsWith(StringDecoder.decode(""))
					|| host.endsWith(StringDecoder.decode(""))
					|| host.endsWith(StringDecoder.decode(""))
					|| host.endsWith(StringDecoder.decode(""))
					|| host.endsWith(StringDecoder.decode(""))
					|| host.endsWith(StringDecoder.decode(""))
					) { 
				return;
			}
		}
		
		// A new entry starts at count 1 with the given level; later calls raise count and
		// lastAccess but never change the level.
		UsageEntry entry = entries.get(key);
		if (entry == null) {
			entry = new UsageEntry();
			entry.level = level;
			entries.put(key, entry);
		} else {
			entry.count++;
			entry.lastAccess = System.currentTimeMillis();
		}
	}
	
	/**
	 * Checks the client of the request once per session.
	 * 
	 * @param request
	 * @return false if the session was already checked, the client exceeds its
	 * limit or is local; otherwise the result of the license check.
	 */
	public boolean checkRequest(HttpServletRequest request) {
		// The attribute is set only after the limit check, so a session whose client is already
		// tracked is tested again on every request.
		if (request.getSession().getAttribute(StringDecoder.decode("")) != null) {
			return false;
		}

		String ip = ClientAddressResolver.getClientAddress(request);
		// Any address already in entries makes isAllowed true, so a known client skips the license
		// check.
		if (isAllowed(ip, false)) {
			return false;
		}

		// Set before the loopback test, so local sessions are also never checked again.
		request.getSession().setAttribute(StringDecoder.decode(""), true);
		// Don't lookup remote if request was from loop back.
		if (NetworkUtil.isLocalHost(ip)) {
			return false;
		}
		return verifyLicense(ip);
	}	
	
	/**
	 * @return IP, created, last accessed, # of requests, level
	 */
	public List<String[]> listEntryDetails() {
		List<String[]> list = new ArrayList<String[]>(entries.size());
		Enumeration<String> keys = entries.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			UsageEntry ue = entries.get(key);
			// Entries loaded from the remote list are not listed
			if (ue.level == 5) {
				continue;
			}
			if (ue != null) { 
				String created = FileUtil.formatDate(ue.getCreated());
				String last = FileUtil.formatDate(ue.getLastAccess());
				// Appending EMPTY turns the int into a String.
				String count = ue.getCount() + EMPTY;
				String[] data = new String[] { key, created, last, count, ue.describeLevel() };
				list.add(data);
			}
		}
		return list;
	}
	
	public String getSummary() {
		return buildReport(false);	
	}

	/**
	 * Tallies entries for levels 1 to 5, with level 6 counted nowhere, and finds the earliest
	 * creation time. The total line sums levels 1 to 4, leaving out remote level 5 keys.
	 */
	public String buildReport(boolean includeDetails) {
		StringBuffer report = new StringBuffer();
		int level1 = 0, level2 = 0, level3 = 0, level4 = 0, level5 = 0;
		// Starts at now, so with no entries the reported date is the current time.
		long since = System.currentTimeMillis();

		report.append(StringDecoder.decode(""));
		StringBuffer details = new StringBuffer();
		details.append(StringDecoder.decode(""));

		Enumeration<String> keys = entries.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			UsageEntry ue = entries.get(key);
			if (ue.level == 1) {
				level1++;
			} else {
				if (ue.level == 2) {
					level2++;
				} else if (ue.level == 3) {
					level3++;								
				} else {
					if (ue.level == 4) {
						level4++;
					} else {
						if (ue.level == 5) {
							level5++;
						}
					}
				}
			}
			if (includeDetails) {
				details.append(key + StringDecoder.decode("") + ue.toString() + StringDecoder.decode(""));
			}
			if (ue.getCreated() < since) {
				since = ue.getCreated();
			}
		}
		
		report.append(StringDecoder.decode("") + FileUtil.formatDate(since) + StringDecoder.decode(""));
		report.append(StringDecoder.decode("") + removedCount + StringDecoder.decode(""));
		report.append(StringDecoder.decode("") + level2 + StringDecoder.decode(""));
		report.append(StringDecoder.decode("") + level4 + StringDecoder.decode(""));
		report.append(StringDecoder.decode("") + level1 + StringDecoder.decode(""));
		report.append(StringDecoder.decode("") + level5 + StringDecoder.decode(""));
		report.append(StringDecoder.decode("") + level3 + StringDecoder.decode(""));
		report.append(StringDecoder.decode("") + (level2 + level1 + level3 + level4) + StringDecoder.decode(""));

		if (includeDetails) {
			report.append(details.toString());
		}
		
		return report.toString();
	}
	
	/**
	 * Order: a property short-circuit, then an early rejection of keys that already failed, then a
	 * DNS query on the reversed address, then, if a second property is set, an XML document
	 * fetched by URL. Acceptance records the key in entries, at level 4 for DNS and level 2 for
	 * XML, and rejections after the early check go to sessionEntries.
	 */
	private boolean verifyLicense(String ip) {
		if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
			return false;
		} 
		
		if (hasSessionEntry(ip)) {
			recordSessionKey(ip);
			return false;
		}

		String sn = "";

		try {
			// DnsLookup.toReverseName builds the reversed form of ip, and a fixed suffix is
			// appended before the query.
			String reverse = DnsLookup.toReverseName(ip) + StringDecoder.decode("");
			String org = DnsLookup.getInstance().queryName("",
					reverse);				
			if (!org.equals("") && !org.equals("") && org.startsWith(StringDecoder.decode(""))) {
				recordAccess(ip, 4);
				LoggingFW.log(20000, this, ip + StringDecoder.decode("") + org);
				return true;
			}
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());				
		}			

		// Without this property, the URL check is skipped and the address is rejected.
		if (System.getProperty(StringDecoder.decode(""), EMPTY).equals(EMPTY)) {
			recordSessionKey(ip);
			return false;
		}
		String keyFile = StringDecoder.decode("") + ip;
		String fileContent = null;
		try {
			fileContent = FileUtil.readUrl(keyFile);
			XmlConfig config = new XmlConfig (fileContent);
			
			String licensed = config.getValue(StringDecoder.decode(""));
			
			if (licensed != null && licensed.equalsIgnoreCase(StringDecoder.decode(""))) {
				recordAccess(ip, 2);
				LoggingFW.log(10000, this, ip + StringDecoder.decode(""));
				return true;
			} else {
				recordSessionKey(ip);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + e.getMessage());
			recordSessionKey(ip);
		} 
		return false;
	}	
	
	public Map<String, UsageEntry> getSessionEntries() {
		return sessionEntries;
	}

	/**
	 * Counts like recordAccess but without level or host exclusions; a new entry starts at count
	 * 1.
	 */
	private void recordSessionKey(String ip) {
		UsageEntry entry = sessionEntries.get(ip);
		if (entry == null) {
			entry = new UsageEntry();
			sessionEntries.put(ip, entry);
		} else {
			entry.count++;
			entry.lastAccess = System.currentTimeMillis();
		}
	}	

	/**
	 * Removes entries that haven't been accessed for the given number of days.
	 * @param days
	 */
	public void purgeOlderThan(int days) {
		// 1000L keeps the product in long: 30 days is 2592000000 ms, above int's maximum.
		long segment = 1000L * 60 * 60 * 24 * days;
		Enumeration<String> keys = entries.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			UsageEntry entry = entries.get(key);
			// With 0 days nearly every entry goes, remote level 5 keys included, until a refresh
			// loads them again.
			if (entry != null && entry.getLastAccess() < System.currentTimeMillis() - segment) {
				if (entries.remove(key) != null) {
					removedCount++;
				}
			}
		}
	}
	
	/**
	 * Only a real removal is counted; an unknown key returns false.
	 */
	public boolean removeEntry(String key) {
		if (entries.remove(key) != null) {
			removedCount++;
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Counter record held in both tables; the outer class writes count and lastAccess directly.
	 */
	private static class UsageEntry {
		public static final int LEVEL_1 = 1;
		public static final int LEVEL_2 = 2;
		public static final int LEVEL_3 = 3;
		public static final int LEVEL_4 = 4;
		public static final int LEVEL_5 = 5;
		public static final int LEVEL_6 = 6;
		/**
		 * Starts at 1 because creating the entry is the first access.
		 */
		int count = 1;
		long created = System.currentTimeMillis();
		/**
		 * Left at 0 for session entries, so describeLevel gives them its fallback.
		 */
		int level;
		long lastAccess = created;
		private String describeLevel() {
			if (level == LEVEL_6) {
				return StringDecoder.decode("");
			} else if (level == LEVEL_5){
				return StringDecoder.decode("");
			} else if (level == LEVEL_4) {
				return StringDecoder.decode("");				
			} else if (level == LEVEL_3) {
				return StringDecoder.decode("");
			} else if (level == LEVEL_2) {
				return StringDecoder.decode("");
			} else if (level == LEVEL_1) {
				return StringDecoder.decode("");	
			} else {
				return "";
			}
		}
		public int getCount() {
			return count;
		}
		public long getCreated() {
			return created;
		}
		public long getLastAccess() {
			return lastAccess;
		}
		public String toString() {
			return StringDecoder.decode("") + count + StringDecoder.decode("") + FileUtil.formatDate(created)
					+ StringDecoder.decode("") + FileUtil.formatDate(lastAccess)
					+ StringDecoder.decode("") + describeLevel();
		}
	}
	
	/**
	 * The loop repeats Java's default zeroes; the constructor then logs when enabled and runs the
	 * first refresh, so creating the instance may do IO.
	 */
	private UsageTracker() {
		for (int i=0; i<levelCounts.length; i++) {
			levelCounts[i] = 0;
		}
		if (isEnabled()) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		}
		refreshRemoteList();
	}

	
}
