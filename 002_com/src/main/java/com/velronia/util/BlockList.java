/*
 * A lazily created singleton: getInstance builds it once, reading the threshold from a system
 * property and loading the host file into the exact-match set and the pattern list. recordHit
 * counts hits per host and level in hitCounts and, once a count passes the threshold, adds the
 * host through addHost unless the host's reverse-lookup name ends with one of fileLocator's
 * entries. isBlocked checks the exact set first and then the patterns. A reload replaces the exact
 * set but keeps the patterns, and removeHost clears both the host's counters and its exact entry.
 */
package com.velronia.util;

import com.velronia.core.util.dns.HostResolver;
import com.velronia.dns.IpAddressUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.auth.LogLevel;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.b;

/**
 * Counts repeated hits per host and level, adds a host to the block list once its count exceeds a
 * threshold, loads listed hosts and slash-containing patterns from a file, and checks whether a
 * host is blocked.
 */
public class BlockList {

	// =====================================================================
	// Fields
	// =====================================================================
	private String filePath;
	/**
	 * Filled only by reloadFromFile and never reset there, so patterns from earlier loads stay in
	 * effect after a reload.
	 */
	private List<String> prefixes;
	/**
	 * One counter per host and level pair; removeHost drops every level for a host, and recordHit
	 * drops a single pair when the suffix check exempts the host.
	 */
	private Hashtable<HitKey, Integer> hitCounts;
	private static BlockList instance = null;
	/**
	 * Supplies the suffix entries that matchesSuffix tests; the overridden getFile fixes which
	 * file backs the list.
	 */
	private FileBackedStringList fileLocator;
	/**
	 * Replaced wholesale by reloadFromFile, so hosts added at runtime are lost on reload unless
	 * they are also in the file.
	 */
	private Set<String> hosts = new HashSet<String>();
	/**
	 * A count must exceed this value: with 5, the sixth hit is the first that can block the host.
	 */
	private int threshold;

	// =====================================================================
	// Public API
	// =====================================================================
	public boolean removeHost(String host) {
		// Matching keys are gathered first and removed afterwards, so the table is not changed
		// while its key enumeration is running.
		List<HitKey> keysToRemove = new ArrayList<HitKey>();
		Enumeration<HitKey> keys = hitCounts.keys();
		while (keys.hasMoreElements()) {
			HitKey key = keys.nextElement();
			if (key.keyHost.equals(host))
				keysToRemove.add(key);
		}
		for (Iterator<HitKey> iterator = keysToRemove.iterator(); iterator.hasNext();) {
			HitKey key = iterator.next();
			hitCounts.remove(key);
		}
		// The return value reflects only the exact set, so isBlocked can still be true through a
		// pattern in prefixes.
		return hosts.remove(host);
	}

	public void addHost(String host) {
		// Ignoring null keeps null out of the set on this path.
		if (host == null)
			return;
		hosts.add(host);
	}

	private BlockList() {
		prefixes = new ArrayList<String>();
		hitCounts = new Hashtable<HitKey, Integer>();
		// A non-numeric property value throws NumberFormatException here, which propagates out of
		// getInstance.
		threshold = Integer.parseInt(System.getProperty(b.g(""), b.g("")));
		filePath = b.g("") + FileUtils.DATA_DIR + b.g("");
		fileLocator = new FileBackedStringList(false, false, false) {
			@Override
			protected File getFile() {
				return new File(b.g(""), b.g(""));
			}
		};
		// If the file is missing this returns -1 and the set stays empty.
		reloadFromFile();
		LoggingFW.log(10000, this, b.g("") + hosts.size());
	}

	// =====================================================================
	// File
	// =====================================================================
	public String getFilePath() {
		return filePath;
	}

	public int reloadFromFile() {
		// The set is reset before the existence check, so a missing file also empties the block
		// list.
		hosts = new HashSet<String>();
		File oFile = new File(filePath);
		if (!oFile.exists())
			return -1;
		try {
			FileReader oFileReader = new FileReader(oFile);
			LineNumberReader oLineNumberReader = null;
			oLineNumberReader = new LineNumberReader(oFileReader);
			String sLine;
			while ((sLine = oLineNumberReader.readLine()) != null) {
				// Comment-marker lines and blank lines are skipped; the stored entry is the
				// trimmed line.
				if (sLine.trim().startsWith(b.g("")))
					continue;
				if (sLine.trim().length() == 0)
					continue;
				sLine = sLine.trim();
				hosts.add(sLine);
				if (sLine.indexOf('/') > 0)
					prefixes.add(sLine);
			}
			oFileReader.close();
		} catch (IOException oException) {
			LoggingFW.log(40000, this, b.g("") + oException.getMessage());
			// On a read error, the lines read so far stay loaded and their count is returned.
			return hosts.size();
		}
		return hosts.size();
	}

	// =====================================================================
	// Levels
	// =====================================================================
	public String serializeLevels() {
		StringBuffer sb = new StringBuffer();
		// Writes one CRLF-terminated line per level, in fixed order from TRACE to CRITICAL, each
		// ending with the level's ordinal.
		sb.append(b.g("")).append(LogLevel.TRACE.ordinal()).append("\r\n");
		sb.append(b.g("")).append(LogLevel.DEBUG.ordinal()).append("\r\n");
		sb.append(b.g("")).append(LogLevel.INFO.ordinal()).append("\r\n");
		sb.append(b.g("")).append(LogLevel.NOTICE.ordinal()).append("\r\n");
		sb.append(b.g("")).append(LogLevel.WARNING.ordinal()).append("\r\n");
		sb.append(b.g("")).append(LogLevel.ERROR.ordinal()).append("\r\n");
		sb.append(b.g("")).append(LogLevel.CRITICAL.ordinal()).append("\r\n");
		return sb.toString();
	}

	// =====================================================================
	// Inspection
	// =====================================================================
	public List<String> describeCounts() {
		List<String> list = new ArrayList<String>();
		Enumeration<HitKey> keys = hitCounts.keys();
		while (keys.hasMoreElements()) {
			HitKey key = keys.nextElement();
			// Order follows the Hashtable's enumeration, which is unspecified.
			list.add(key.toString() + b.g("") + hitCounts.get(key));
		}
		return list;
	}

	public Iterator<String> hostIterator(boolean sorted) {
		// The unsorted case returns the live set iterator; the sorted case iterates a copy in
		// natural string order.
		if (!sorted)
			return hosts.iterator();

		List<String> list = new ArrayList<String>();
		list.addAll(hosts);
		Collections.sort(list);
		return list.iterator();
	}

	public boolean isBlocked(String host) {
		boolean ret = hosts.contains(host);
		// Patterns are scanned only when there is no exact match, stopping at the first match.
		if (!ret) {
			for (Iterator<String> iterator = prefixes.iterator(); iterator.hasNext();) {
				String prefix = iterator.next();
				if (IpAddressUtils.matchesPattern(host, prefix)) {
					ret = true;
					break;
				}
			}
		}
		if (ret)
			LoggingFW.log(10000, b.g(""), host);
		return ret;
	}

	// =====================================================================
	// Recording
	// =====================================================================
	public int recordHit(String host, LogLevel level, String logged) {

		// Returns -1 without counting unless the system property matches, ignoring case; the same
		// happens for hosts that PatternFilter matches.
		if (!System.getProperty(b.g(""), b.g("")).equalsIgnoreCase(b.g("")))
			return -1;

		if (PatternFilter.getInstance().matchesAnyPattern(host))
			return -1;
		HitKey key = new HitKey(host, level);
		Integer oCount = hitCounts.get(key);
		int iCount = 1;
		// A stored zero is treated like a missing entry, so either case starts the count at 1.
		if (oCount == null || oCount == 0) {
			iCount = 1;
			hitCounts.put(key, iCount);
		} else {
			iCount = oCount;
			iCount++;
			hitCounts.put(key, iCount);
		}
		// With threshold 3, hits 1 to 3 only count and hit 4 triggers; hosts already listed keep
		// counting but are not added again.
		if (iCount > threshold && !hosts.contains(host)) {
			if (System.getProperty(b.g(""), "").equalsIgnoreCase(b.g(""))) {
				LoggingFW.log(40000, this, b.g("") + host + b.g("") + iCount + b.g("") + level + b.g("") + (logged == null ? "" : logged));
			} else {
				LoggingFW.log(20000, this, b.g("") + host + b.g("") + iCount + b.g("") + level);
			}
			// An exempted host's counter for this level is removed, so its next hit starts again
			// at 1.
			if (matchesSuffix(host)) {
				hitCounts.remove(key);
				return iCount;
			}
			addHost(host);
		}
		return iCount;
	}

	public int recordHit(String host, LogLevel level) {
		return recordHit(host, level, null);
	}

	private boolean matchesSuffix(String host) {
		// Every entry from fileLocator is tested as a suffix of the reverse-lookup result, and the
		// first match exempts the host.
		String hostFromCache = HostResolver.lookupPtrJoined(host);
		for (Iterator<String> iterator = fileLocator.getEntries(false).iterator(); iterator.hasNext();) {
			String suffix = iterator.next();
			if (hostFromCache.endsWith(suffix)) {
				LoggingFW.log(20000, this, b.g("") + host + b.g("") + hostFromCache);
				return true;
			}
		}
		return false;
	}

	/** Hit counter key: one host at one level. */
	private static class HitKey {
		String keyHost;
		LogLevel keyLevel;

		HitKey(String keyHost, LogLevel keyLevel) {
			this.keyHost = keyHost;
			this.keyLevel = keyLevel;
		}

		/**
		 * Levels are compared by identity and hosts with equals.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof HitKey) {
				HitKey other = (HitKey) obj;
				if (keyLevel == other.keyLevel && keyHost.equals(other.keyHost))
					return true;
				else
					return false;
			} else
				return false;
		}

		@Override
		public String toString() {
			return keyHost + "" + keyLevel.ordinal();
		}

		/**
		 * The hash comes from toString, which combines the host and the level ordinal, so equal
		 * keys always hash alike.
		 */
		@Override
		public int hashCode() {
			return toString().hashCode();
		}
	}

	// =====================================================================
	// Setters
	// =====================================================================
	public void setFilePath(String filePath) {
		// Takes effect only on the next reloadFromFile; the constructor has already loaded the
		// previous path.
		this.filePath = filePath;
	}

	// =====================================================================
	// Accessors
	// =====================================================================
	public static BlockList getInstance() {
		// The first call builds the instance and loads the file; later calls reuse it.
		if (instance == null)
			instance = new BlockList();
		return instance;
	}

}
