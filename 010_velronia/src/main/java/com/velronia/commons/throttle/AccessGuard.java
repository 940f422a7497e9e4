package com.velronia.commons.throttle;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.AllowList;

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
 * Counts how many times each client accesses a resource and tells when a client exceeds the limit set for
 * its type.
 */
public class AccessGuard {
	private Hashtable<String ,Entry> sessions = new Hashtable<String, Entry>();
	
    static private AccessGuard instance = null;
    private int limits [] = new int [7];
    private Hashtable<String, Entry> entries = new Hashtable<String, Entry>();
    
    public static final String EMPTY = "";
    
    /**
     * Number of entries that have been evicted
     */
    private int evictions = 0;
    private long lastRefresh = 0l;
    
    
    public Map<String, Entry> getEntries() {
    	return this.entries;
    }
    
    public boolean checkRequest(HttpServletRequest request) {
    	boolean LicensedOk = true;
    	boolean debug = request.getSession().getAttribute(StringDecoder.decode("")) != null;
    	if (debug) {
    		return !LicensedOk;
    	}
    	
        String clientIP = com.velronia.commons.util.ClientIpResolver.getClientAddress(request);
        boolean overLimit = checkLimit(clientIP, false);
        if (overLimit) {
        	return !LicensedOk;
        }

        request.getSession().setAttribute(StringDecoder.decode(""), true); 
    	if (NetworkUtils.isLocalAddress(clientIP)) {
    		return !LicensedOk;
    	}
    	
        boolean licensed = checkLicense(clientIP);
        return licensed;
    }
    
	/**
	 * Removes entries in the hashtable which are older than a given number of days
	 * 
	 * @param days
	 */
	public void evictOlderThan(int days) {

		Enumeration<String> e = entries.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			Entry entry = entries.get(key);
			if (entry != null) {
				long now = System.currentTimeMillis();
				long never = now - (24l * 60l * 60l* 1000l * days);
				if (entry.lastSeen < never) {
					if (entries.remove(key) != null) {
						evictions++;
					}
				}
			}
		}
	}
	
	/**
	 * Returns one row per entry: key, created, last seen, hit count and type label.
	 * Entries of TYPE_FIVE are left out.
	 */
	public List<String []> getEntryRows() {
		List<String []> rows = new ArrayList<String []>(entries.size());
		
		Enumeration<String> e = entries.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			Entry entry = entries.get(key);
			
			if (entry.type == Entry.TYPE_FIVE) continue;
			
			if (entry != null) {
				String [] row = new String [5];
				row[0] = key;
				row[1] = ByteCodec.formatTime(entry.created);
				row[2] = ByteCodec.formatTime(entry.lastSeen);
				row[3] = "" + entry.hits;
				row[4] = entry.typeLabel();
				rows.add(row);
			}
		}
		return rows;
	}
	
	static public void setDebug(boolean value) {
		if (value) {
			System.setProperty("", StringDecoder.decode(""));
		} else {
			System.setProperty("", EMPTY);
		}
	}
	
	/*
	 * Constructor
	 */
	private AccessGuard() {
		for (int i = 0 ; i < limits.length; i++) {
			limits[i] = 0;
		}
		if (isEnabled()) {
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		}
		
		loadBlockList();
	}

	/**
	 * Returns one line per entry with its key and details.
	 */
	public List<String> listEntries() {
		List<String> rows = new ArrayList<String>(entries.size());
		
		Enumeration<String> e = entries.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			Entry entry = entries.get(key);
			String row = new StringBuilder(StringDecoder.decode("")). append(key). append(StringDecoder.decode("")) .append(entry.toString()). toString();
			rows.add(row);
		}
		return rows;
	}
	
	public void setLimit(int type, int limit) {
		if (type < 1 || type >= limits.length ) return;
		limits[type] = limit;
	}
	
	public boolean removeEntry(String key) {
		Entry entry = entries.remove(key);
		if (entry != null) {
			evictions++;
			return true;							
		}
		return false;
	}
	
	public Map<String, Entry> getSessions() {
		return sessions;
	}
	
	public void recordHit(String key) {
		addEntry (key, Entry.TYPE_ONE);
	}
	
	private boolean hasSession (String key) {
		Entry entry = sessions.get(key);
		if (entry != null) {
			return true;
		}
		return false;
	}
	
	public static AccessGuard getInstance() {
		if (instance == null) {
			instance = new AccessGuard();
		}
		return instance;
	}
	
	/**
	 * Returns true if AccessGuard is in effect (we block clients if they access it too many times over a period of time)
	 */
	public static boolean isEnabled() {
		String isDisabled = System.getProperty("", EMPTY);
		if (isDisabled.equalsIgnoreCase("")) return false;
		return true;
	}
	
	
	public void addEntry (String key, int type) {
		if (System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode(""))) {
			if (AllowList.getInstance().isListed(key)) {
				return;
			}
		}
		
		if (type != Entry.TYPE_FIVE) {
			DnsLookup.reverseLookup(key).toLowerCase();
			String host = DnsLookup.reverseLookup(key).toLowerCase();
			if (host.endsWith(StringDecoder.decode(""))) return;
			if (host.endsWith(StringDecoder.decode(""))) return;
		
			if (host.endsWith(StringDecoder.decode(""))) return;
			if (host.endsWith(StringDecoder.decode(""))) return;
			if (host.endsWith(StringDecoder.decode(""))) return;
			if (host.endsWith(StringDecoder.decode(""))) return;
			if (host.endsWith(StringDecoder.decode(""))) return;
			if (host.endsWith(StringDecoder.decode(""))) return;
			if (host.endsWith(StringDecoder.decode(""))) return;
		}
		
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entry.type = type;
			entries.put(key, entry);
		} else {
			entry.hits++;
			entry.lastSeen = System.currentTimeMillis();
		}	
	}	

	private void recordSession (String key) {
		Entry entry = sessions.get(key);
		if (entry == null) {
			entry = new Entry();
			sessions.put(key, entry);
		} else {
			entry.hits++;
			entry.lastSeen = System.currentTimeMillis();
		}
	}	
	
	
	/**
	 * See method getSummary().
	 * 
	 * @param verbose if true, every entry is appended after the summaries
	 */
	public String getReport(boolean verbose) {
		StringBuffer summary = new StringBuffer();
		
		int level2Count = 0;
		int level1Count = 0;
		int level3Count = 0;
		int level4Count = 0;
		int level5Count = 0;
		long earliest = System.currentTimeMillis();
		StringBuffer entryLines = new StringBuffer();
		entryLines.append(StringDecoder.decode(""));
		
		Enumeration<String> e = entries.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			Entry entry = entries.get(key);
			
			if (entry.type == Entry.TYPE_ONE) {
				level1Count++;
			} else if (entry.type == Entry.TYPE_TWO) {
				level2Count ++;
			} else if (entry.type == Entry.TYPE_THREE) {
				level3Count++;
			} else if (entry.type == Entry.TYPE_FOUR) {
				level4Count++;
			} else if (entry.type == Entry.TYPE_FIVE) {
				level5Count++;
			}
			
			if (verbose) entryLines.append(key). append(StringDecoder.decode("")).append(entry.toString()).append(StringDecoder.decode(""));
			
			if (entry.created < earliest) earliest = entry.created;
		}	
		
		// Summaries first
		summary.append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("")).append(ByteCodec.formatTime(earliest)).append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("")).append(evictions).append(StringDecoder.decode(""));
		
		summary.append(StringDecoder.decode("")).append(level2Count).append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("")).append(level4Count).append(StringDecoder.decode(""));

		summary.append(StringDecoder.decode("")).append(level1Count).append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("")).append(level5Count).append(StringDecoder.decode(""));
		summary.append(StringDecoder.decode("")).append(level3Count).append(StringDecoder.decode(""));
		
		// total count
		summary.append(StringDecoder.decode("")).append(level1Count + level2Count + level3Count + level4Count).append(StringDecoder.decode("")); 

		
		// Individual
		if (verbose) {
			summary.append(entryLines.toString());
		}
		
		return summary.toString();
	}
	
	public void evictExpiredSessions() {
		Enumeration<String> e = sessions.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			Entry entry = sessions.get(key);
			if (entry!= null) {
				long now = System.currentTimeMillis();
				long min10min = now - (10l * 60l * 1000l);
				if (entry.lastSeen < min10min) {
					sessions.remove(key);
					LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")) . append(key) .append(StringDecoder.decode("")) .toString());
				}
			}
		}
	}
	
	/**
	 * Fetches the block list from a URL, or reads it from a cached file younger than five hours, and adds each
	 * line as a TYPE_FIVE entry. No DNS lookup is done for these entries. Runs at most once every 30 minutes.
	 */
	private synchronized void loadBlockList() {
		if (!isEnabled()) return;
		
		if (lastRefresh + 30l * 60l * 1000l > System.currentTimeMillis()) return;
		
		String url = StringDecoder.decode("");
		
		try {
			File file = new File(TempFileManager.getInstance().getSystemTempDirectory(), StringDecoder.decode(""));
			
			String text = null;
			if (file.exists() && file.length() > 0 && file.lastModified() + 5*60*60*1000 > System.currentTimeMillis()) {
				text = ByteCodec.readFileText(file);
			} else {
				text = ByteCodec.fetchUrl(url);
				if(text != null && text.length() > 1000) {
					ByteCodec.writeFileText(file, text);
				}
			}
			
			StringReader sr = new StringReader(text);
			LineNumberReader lnr = new LineNumberReader(sr);
			String line = null;
			while ((line = lnr.readLine()) != null) {
				if (line.isEmpty()) continue;
				addEntry(line, Entry.TYPE_FIVE);
			}
			lastRefresh = System.currentTimeMillis();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")). append(e.getMessage()) .toString());
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")). append(e.getMessage()) .toString());
		}
	}
	
	/**
	 * 
	 * @param key
	 * @param addEntry if true, its access count is incremented
	 * @param type if > 0, only check if the type is the same
	 */
	public boolean isOverLimit(String key, boolean addEntry, int type) {
		loadBlockList();

		Entry entry = entries.get(key);
		if (entry == null) return false;
		
		// Type must match when one is given
		if (type > 0 && entry.type != type) return false;
		
		
		// Records if told to do so.
		if (addEntry) {
			entry.hits++;
			entry.lastSeen = System.currentTimeMillis();
		}
		
		if (entry.hits > getLimit(type)) {
			return true;
		}
		return false;
	}
	
	public String getSummary() {
		return getReport(false);
	}
	
	public boolean checkLimit(String key, boolean addEntry) {
		return isOverLimit (key, addEntry, 0);
	}
	
	public int getLimit(int type) {
		if (type < 1 || type >= limits.length ) return 0;
		return limits[type]; 
	}

	public static void main(String[] args) {
		String key = null;

		if (args.length == 0) {
			key = ByteCodec.getEnvOrDefault(StringDecoder.decode(""), EMPTY);
		} else {
			key = args[0];
		}

		if(key != null && ByteCodec.isWellFormed(key)) {
			boolean validKey = getInstance().checkLicense(key);

			if (validKey) { 
				System.out.println(StringDecoder.decode(""));
			} else {
				System.out.println(StringDecoder.decode(""));
			}

		} else {
			System.out.println(StringDecoder.decode(""));
		}
	}
	

	/**
	 * Starts a thread that evicts old entries and expired sessions every minute.
	 * 
	 * @param days
	 */
	public void startCleaner (final int days) {
		// Setup cleaner
		Runnable r = new Runnable() {	
			public void run() {
				while (true) {
					try {
						Thread.sleep(1l * 60l * 1000l);
						evictOlderThan (days);
						evictExpiredSessions();
						LoggingFW.log(10000, this,
								new StringBuilder(StringDecoder.decode(""))
							.append(sessions.size()) .append(StringDecoder.decode("")) .append(entries.size())
							.toString());
					} catch (InterruptedException e) {
						// Eat it
					}
				}
			}
		};
		
		Thread t = new Thread(r);
		t.start();
		LoggingFW.log(20000, this, StringDecoder.decode(""));
	}
	
	public List<String> listSessions() {
		List<String> rows = new ArrayList<String>(sessions.size());
		
		Enumeration<String> e = sessions.keys();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			Entry entry = sessions.get(key);
			String row = new StringBuilder(StringDecoder.decode("")). append(key). append(StringDecoder.decode("")) .append(entry.toString()). toString();
			rows.add(row);
		}
		return rows;
	}
	
	/**
	 * <p>Determines if the client with the IP address is a licensed user.</p>
	 * 
	 * <p>A DNS lookup is tried first; if it does not confirm a license, the licensing server is queried with the
	 * IP address and its reply is read as line separated name value pairs.</p>
	 * 
	 * @return true only if one of the checks confirms a license. Otherwise the client is recorded in the session
	 * list and false is returned.
	 */
	private boolean checkLicense(String clientIP) {
		if (System.getProperty(StringDecoder.decode(""), EMPTY).equals(StringDecoder.decode(""))) {
			return false;												// No client license check required
		}
		
		boolean licensed = hasSession(clientIP);						// First check if in session list
		if (licensed) {
			recordSession(clientIP);			
			return false;												// Already checked recently     
		}
		
		String key="";
		try {
			String name = String.valueOf(DnsLookup.addressToHost(clientIP)).concat(StringDecoder.decode(""));
			key = DnsLookup.getInstance().lookupText(EMPTY, name); 
			
			if (!key.equals(EMPTY) && (!key.equals(""))) {														// if has key
				// Validate just format
				if (key.startsWith(StringDecoder.decode(""))) {
					addEntry(clientIP, Entry.TYPE_FOUR);
					LoggingFW.log(20000, this, new StringBuilder(clientIP) .append(StringDecoder.decode("")) .append(key) .toString());
					return true;
				}
			}
		} catch (Exception ee) {
			LoggingFW.log(40000, this, ee.getMessage());
		}
		
		if (System.getProperty(StringDecoder.decode(""), EMPTY).equals(EMPTY)) {
			recordSession(clientIP);
			return false;
		}

		// If the DNS query above did not confirm a license, we check with the server
		String url = new StringBuilder(StringDecoder.decode("")).append(clientIP) .toString();
		try { 
			String resp= ByteCodec.fetchUrl(url);
			ConfigFile cf = new ConfigFile(resp);
			
			String licenseString = cf.getValue(StringDecoder.decode(""));
			if (licenseString != null && licenseString.equalsIgnoreCase(StringDecoder.decode(""))) {
				addEntry(clientIP, Entry.TYPE_TWO);
				LoggingFW.log(10000, this, new StringBuilder(clientIP). append(StringDecoder.decode("")) .toString());
				return true;
			}
		} catch (VelroniaException e) {
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")) .append(e.getMessage()) .toString());
		}
		recordSession(clientIP);										// Remember the client so the check is not repeated
		return false;
	}

	/**
	 * Individual entry - each keeps track of a client (index by IP address)
	 */
	public static class Entry {
		public static final int TYPE_ONE = 1;
		public static final int TYPE_TWO = 2;
		public static final int TYPE_THREE = 3;
		public static final int TYPE_FOUR = 4;
		public static final int TYPE_FIVE = 5;
		public static final int TYPE_SIX = 6;
		int hits = 1;							// Number of accesses
		long created = System.currentTimeMillis();			// When created?
		long lastSeen = this.created;
		int type;
		
		private String typeLabel() {
			if (type == TYPE_FOUR) return StringDecoder.decode("");
			if (type == TYPE_SIX) return StringDecoder.decode("");
			if (type == TYPE_THREE) return StringDecoder.decode("");
			if (type == TYPE_TWO) return StringDecoder.decode("");
			if (type == TYPE_ONE) return StringDecoder.decode("");
			if (type == TYPE_FIVE) return StringDecoder.decode("");
			return EMPTY;
		}
		
		public long getLastSeen() {
			return this.lastSeen;
		}
		/**
		 * Returns the hit count, creation time, last access time and type label.
		 */
		public String toString() {
			
			return new StringBuilder(StringDecoder.decode("")). append(this.hits). append(StringDecoder.decode("")) .
			append(ByteCodec.formatTime(this.created)). append(StringDecoder.decode("")) .
			append(ByteCodec.formatTime(this.lastSeen)). append(StringDecoder.decode("")) .
			append(typeLabel()). toString();
		}

		public int getCount() {
			return this.hits;
		}
		public long getCreated() {
			return this.created;
		}
	}
}
