package com.velronia.commons.access;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.config.ConfigurationAdapter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.HostAllowList;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.CommonUtil;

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
 * Keeps per-address access statistics and decides whether requests from an address are accepted.
 */

public class AccessGuard {	

	public static final String EMPTY = "";

	private static AccessGuard instance = null;
	private int[] typeLimits;

	private long lastLoadTime;	// last time the address list was loaded
	
	private Hashtable<String, Entry> tempEntries;
	private Hashtable<String, Entry> entries;
	private int removedCount;
	
	public void startCleanupThread(int deleteAfter){
		final int days = deleteAfter;
		Runnable r = new Runnable(){
			public void run() {
				while(true) {
					try {
						Thread.sleep(60 * 1000);
						purgeExpired(days);
						purgeTemp();
						LoggingFW.log(10000, this, 
							new StringBuilder(StringDecoder.xorDecode("")).append(tempEntries.size()).append(StringDecoder.xorDecode("")).append(entries.size()).toString());
					} catch (InterruptedException ex){
						// nothing to do
					}
				}
			}
		};
		Thread t = new Thread(r);
		t.start();
		LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
	}
	
	/**
	 * Command line entry point that checks the given IP address.
	 * @param args the IP address to check
	 */
	
	public static void main(String[] args) {
		String addr = null;
		if (args.length  == 0) {
			addr = CommonUtil.readInput(StringDecoder.xorDecode(""), "");
		} else {
			addr = args[0];
		}
		
		if (addr !=null && CommonUtil.isIpAddress(addr)) {
			if (AccessGuard.getInstance().verifyAddress(addr)) {
				System.out.println(StringDecoder.xorDecode(""));
			} else {
				System.out.println(StringDecoder.xorDecode(""));
			}	
		} else {
			System.out.println(StringDecoder.xorDecode(""));
		}		
	}
	
	/**
	 * Creates a temp entry for the given address, or updates the access count
	 * of the existing one.
	 * @param addr the IP address to put in the cache
	 */
	private void recordTemp(String addr){
		Entry record = (Entry)tempEntries.get(addr);
		if (record  == null) {
			record = new Entry();	// constructor sets the access date to now, and the count to 1
			tempEntries.put(addr, record);
		} else {
			record.lastAccess = System.currentTimeMillis();
			record.count++;
		}		
	}

	public Map<String, Entry> getEntries(){
		return entries;
	}
	
	public Map<String, Entry> getTempEntries(){
		return tempEntries;
	}
	
	/**
	 * Returns true if the given address exceeds it's access threshold.
	 * @param addr the IP address to check
	 * @param update should we update the access statistics?
	 * @return true is the given IP address has exceeded its acceptable access limit.
	 */
	public boolean check(String addr, boolean update) {
		return isExceeded(addr, update, 0);
	}
	
	/**
	 * Removes the entry for the specified IP address
	 *
	 * @param addr the IP address to remove
	 * @return true if the record was removed. False if the record did not exist
	 */
	public boolean removeEntry(String addr) {
		if (entries.remove(addr) != null) {
			removedCount++;
			return true;
		}
		return false;
	}
	
	public String getSummary() {
		return buildReport(false);
	}

	public List<String[]> getEntryRows() {
		List<String[]> rows = new ArrayList<String[]>(entries.size());

		String key = null;
		Entry entry = null;

		for (Enumeration<String> en = entries.keys() ; en.hasMoreElements() ;) {
			key = en.nextElement();
			entry =  (Entry)entries.get(key);
			if (entry.type == Entry.TYPE_DYNAMIC) continue; // type hidden
			if (entry != null){
				rows.add(new String[] {key, CommonUtil.formatDate(entry.created), CommonUtil.formatDate(entry.lastAccess), entry.count +"", entry.describeType()	});
			}
		}

		return rows;
	}
	
	/**
	 * List the content of the temp entries in string format
	 */
	public List<String> listTempEntries() {
		List<String> rows = new ArrayList<String>(tempEntries.size());

		String key = null;
		Object entry = null;

		for (Enumeration<String> en = tempEntries.keys() ; en.hasMoreElements() ;) {
			key = en.nextElement();
			entry =  tempEntries.get(key);
			
			String str = new StringBuilder(StringDecoder.xorDecode("")).append(key).append(StringDecoder.xorDecode("")).append(entry.toString()).toString();
			rows.add(str);
		}

		return rows; 
	}
	
	
	/**
	 * Loads the address list, from a cached file when it is recent enough, otherwise from the remote source.
	 */
	
	private synchronized void loadList() {
		if (!isEnabled()) return;

		if (lastLoadTime + (30 * 60 * 1000) > System.currentTimeMillis()) {
			return;
		}

		String baseUrl = StringDecoder.xorDecode("");

		try {
			File tempFile = new File(TempFileManager.getInstance().getBaseDirectory(), StringDecoder.xorDecode(""));	

			String content = null;

			// use cached file if it's available and up to date.
			if (!tempFile.exists() || tempFile.length() <= 0 || (tempFile.lastModified() + (5 * 60 * 60 * 1000) <= System.currentTimeMillis())) {
				content = CommonUtil.readUrl(baseUrl);
				if (content != null && content.length() > 1000) {
					CommonUtil.writeFile(tempFile, content);
				}
			} else {
				content = CommonUtil.readFile(tempFile);
			}
			
			StringReader sr = new StringReader(content);
			LineNumberReader lnr = new LineNumberReader(sr);
			String line = null;
			while((line = lnr.readLine())!=null){
				if( line.isEmpty()) continue;
				addEntry(line, Entry.TYPE_DYNAMIC);
			}

			lastLoadTime = System.currentTimeMillis();
			
		} catch (VelroniaException ex){
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ex.getMessage()).toString());
		} catch (IOException ex){
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ex.getMessage()).toString());
		}
	}
	
	public static boolean isEnabled() {
		if (System.getProperty("", "").equalsIgnoreCase("")) {
			return false;
		} else {
			return true;
		}
	}
		
	
	/**
	 * Checks to see if we already have a temp record for the given IP.
	 * @param addr IP address to look up
	 * @return true if we have a record of this Ip. False otherwise.
	 */
	private boolean hasTemp(String addr){
		Entry record = (Entry)tempEntries.get(addr);
		return record != null;
	}
	
	/**
	 * Checks whether the given address exceeded the limit assigned for its type.
	 * @param addr the request origin address
	 * @param update should we update the access counters in the process?
	 * @param type the type to verify against, or 0 to check against any type
	 * @return true if the address exceeded the limit assigned for its type
	 */
	public boolean isExceeded(String addr, boolean update, int type){
		loadList();		
		
		Entry record = (Entry)entries.get(addr);
		if (record  == null) {
			return false;

		}
		
		if (type > 0 && record.type != type) return false;
			
		if (update) {
			record.count++;
			record.lastAccess = System.currentTimeMillis();

		}
		
		if (record.count > getLimit(type)){
			return true;

		} else {
			return false;
		}		
	}
	
	/**
	 * Adds an IP address to the access control list.
	 * @param ip address to add
	 * @param type one of the Entry TYPE_ constants
	 */
	
	public void addEntry(String ip, int type) {
		
		if (System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""))) {
			if (HostAllowList.getInstance().matchesAddress(ip)) {
				return;
			}
		}
		
		// skip addresses whose host name ends with one of the excluded suffixes
		if (type != Entry.TYPE_DYNAMIC) {
			String hostname = DnsLookup.resolveHost(ip).toLowerCase();		
			hostname = DnsLookup.resolveHost(ip).toLowerCase();		
			if (hostname.endsWith(StringDecoder.xorDecode("")) 
				|| hostname.endsWith(StringDecoder.xorDecode(""))
				|| hostname.endsWith(StringDecoder.xorDecode("")) 
				|| hostname.endsWith(StringDecoder.xorDecode(""))
				|| hostname.endsWith(StringDecoder.xorDecode(""))
				|| hostname.endsWith(StringDecoder.xorDecode(""))
				|| hostname.endsWith(StringDecoder.xorDecode(""))
				|| hostname.endsWith(StringDecoder.xorDecode(""))
				|| hostname.endsWith(StringDecoder.xorDecode(""))
				) {
				return;
			}
		}
		
		Entry record = (Entry)entries.get(ip);
		if (record  == null) {
			record = new Entry();	// constructor sets the access date to now, and the count to 1

			record.type = type;
			entries.put(ip, record);

		} else {
			record.lastAccess = System.currentTimeMillis();
			record.count++;		
		}
		
	}
	
	/**
	 * Builds a summary report of the entries.
	 * @param includeHosts if true, the list of hosts will be included
	 * @return the report string
	 */
	public String buildReport(boolean includeHosts) {
		StringBuffer sb = new StringBuffer();
				
		int whiteListCount = 0;
		int blackListCount = 0;
		int dynaListCount = 0;
		int payingListCount = 0;
		int vendorListCount = 0;
		long lastReset = System.currentTimeMillis();
		StringBuffer sb2 = new StringBuffer();
		sb2.append(StringDecoder.xorDecode(""));
		
		Enumeration<String> en = entries.keys();
		
		while (en.hasMoreElements()) {

			String key = (String) en.nextElement();
			Entry entry = (Entry) entries.get(key);
			
			if (entry.type == Entry.TYPE_BLACKLIST) {
				blackListCount++;
			} else if (entry.type == Entry.TYPE_WHITELIST) {
				whiteListCount++;
			} else if (entry.type == Entry.TYPE_VENDOR) {
				vendorListCount++;
			} else if (entry.type == Entry.TYPE_PAYING) {
				payingListCount++;
			} else if (entry.type == Entry.TYPE_DYNAMIC) {
				dynaListCount++;
			}
			
			if (includeHosts) {
				sb2.append(key).append(StringDecoder.xorDecode("")).append(entry.toString()).append(StringDecoder.xorDecode(""));
			}
					
			if (entry.created < lastReset) lastReset = entry.created;
		}
		
		sb.append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(CommonUtil.formatDate(lastReset)).append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(removedCount).append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(whiteListCount).append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(payingListCount).append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(blackListCount).append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(dynaListCount).append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(vendorListCount).append(StringDecoder.xorDecode(""));
		sb.append(StringDecoder.xorDecode("")).append(whiteListCount + blackListCount + vendorListCount+payingListCount).append(StringDecoder.xorDecode(""));
		
		if (includeHosts) {
			sb.append(sb2.toString());
		}
		
		return sb.toString();
	}
	
	/** 
	 * Hidden singleton 
	 */
	private AccessGuard(){
		entries = new Hashtable<String, Entry>();
		tempEntries = new Hashtable<String, Entry>();
		typeLimits = new int[7];
		removedCount = 0;
		lastLoadTime = 0;
		
		for (int i=0, j=0; i<typeLimits.length; i++) {
			typeLimits[j++] = 0;
		}
		
		if (isEnabled())
			LoggingFW.log(20000, this, StringDecoder.xorDecode(""));
		
		loadList();
	}
	
	
	public static AccessGuard getInstance() {
		if ( instance == null ) {
			instance = new AccessGuard();
		}
		return instance;
	}
	
	/**
	 * Checks the remote address of the given request once per session.
	 * @param request
	 * @return false if the session was already checked, the address exceeded its limit
	 * or is a local address; otherwise the result of verifying the address
	 */
	public boolean checkRequest(HttpServletRequest request){
		
		// don't check this session again.
		if (request.getSession().getAttribute(StringDecoder.xorDecode("")) != null){ 
			return false;
			
		} else {	
			String addr = ClientIpResolver.getClientIp(request);
			
			// is this host in our list already?
			boolean limitExceeded = check(addr, false);
			if (limitExceeded) {
				return false;
			}

			// mark this session so we don't check this again
			request.getSession().setAttribute(StringDecoder.xorDecode(""), true);
		
			if (NetAddresses.isLocalHost(addr)) {
				// local addresses are OK
				return false;
			} else {
				return verifyAddress(addr);
			}
		}
	}
		
	public List<String> listEntries(){
		List<String> rows = new ArrayList<String>(entries.size());

		String key = null;
		Object entry = null;

		for (Enumeration<String> en = entries.keys() ; en.hasMoreElements() ;) {
			key = en.nextElement();
			entry =  entries.get(key);
			

			String str = new StringBuilder(StringDecoder.xorDecode("")).append(key).append(StringDecoder.xorDecode("")).append(entry.toString()).toString();
			rows.add(str);
		}

		return rows; 		
	}
	
	/**
	 * Looks up the requesting address, first by a reverse lookup, then by a remote query.
	 * Addresses that match neither are recorded as temp entries.
	 * @param addr
	 * @return true if the address was added to the list by one of the lookups
	 */
	
	private boolean verifyAddress(String addr) {
		
		if (System.getProperty(StringDecoder.xorDecode(""), "").equals(StringDecoder.xorDecode(""))) {
			return false;
		}
		
		if (hasTemp(addr)) {
			recordTemp(addr);
			return false;
		}
		
		// reverse lookup

		try {
			String reverse = DnsLookup.toReverseName(addr) + StringDecoder.xorDecode("");
			String response = DnsLookup.getInstance().lookupRaw("", reverse);
			if (!response.equals("") && !response.equals("") && response.startsWith(StringDecoder.xorDecode(""))) {
				addEntry(addr, Entry.TYPE_PAYING);
				LoggingFW.log(20000, this, new StringBuilder(String.valueOf(addr)).append(StringDecoder.xorDecode("")).append(response).toString());
				return true;
			}

		} catch (Exception ex) {
			LoggingFW.log(40000, this, ex.getMessage());
		}

		if (System.getProperty(StringDecoder.xorDecode(""), "").equals("")) {
			recordTemp(addr);
			return false;
		}
		
		String url = new StringBuilder(StringDecoder.xorDecode("")).append(addr).toString();
			
		try {
			String res = CommonUtil.readUrl(url);
		
			String code = new ConfigurationAdapter(res).getValueOrEmpty(StringDecoder.xorDecode(""));
			if (code != null && code.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
				addEntry(addr, Entry.TYPE_WHITELIST);

				LoggingFW.log(10000, this, new StringBuilder(String.valueOf(addr)).append(StringDecoder.xorDecode("")).toString());
				
				return true;
			} else {
				recordTemp(addr);
				return false;
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(10000, this, new StringBuilder(StringDecoder.xorDecode("")).append(ex.getMessage()).toString());

			recordTemp(addr);
			return false;
		}
	}
	
	/**
	 * Purges entries that were not accessed within the given number of days.
	 * @param days
	 */
	public void purgeExpired(int days) {
		Enumeration<String> en = entries.keys();
		long numberOfDay = 86400000L * days;
		
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			Entry entry = (Entry) entries.get(key);
			
			if (entry != null && entry.lastAccess < System.currentTimeMillis() - numberOfDay) {
				if (entries.remove(key) != null) {
					removedCount++;
				}				
			}			
		}
	}
	
	/**
	 * Sets the access limit for the given entry type. Types outside the known range are ignored.
	 * @param type the entry type
	 * @param count
	 */
	public void setLimit(int type, int count) {
		if (type >= 1 && type < typeLimits.length) {
			typeLimits[type] = count;
		}
	}

	public int getLimit(int type) {
		if (type >= 1 && type < typeLimits.length) {
			return typeLimits[type];
		}
		return 0;
	}
	
	public static void setDebugMode(boolean enable) {
		if (enable) {
			System.setProperty("", StringDecoder.xorDecode(""));
		} else {
			System.setProperty("", "");
		}
	}
	
	/**
	 * Temp entries are removed after a few minutes.
	 */
	public void purgeTemp(){
		Enumeration<String> en = tempEntries.keys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			Entry entry = (Entry) tempEntries.get(key);
			
			// remove the record if it's over 10 minutes old
			if (entry != null && entry.lastAccess < System.currentTimeMillis() - (1000 * 60 * 10)) {
				tempEntries.remove(key);

				LoggingFW.log(10000, this, StringDecoder.xorDecode("")+ key + StringDecoder.xorDecode("")); 
			}
		}
	}
	
	/**
	 * Adds the given IP address manually.
	 *
	 * @param addr
	 */
	public void markBlocked(String addr) {
		addEntry(addr, Entry.TYPE_BLACKLIST);
	}
	
	/**
	 * Access statistics and type of a single address.
	 */
	
	private static class Entry {	
		
		static final int TYPE_BLACKLIST = 1;
		static final int TYPE_WHITELIST = 2;
		static final int TYPE_VENDOR = 3;
		static final int TYPE_PAYING = 4;
		static final int TYPE_DYNAMIC = 5;
		static final int TYPE_OTHER = 6;

		long created = System.currentTimeMillis();
		long lastAccess = created;
		int count = 1;
		int type;
		
		public long getCreated(){
			return created;
		}

		public long getLastAccess(){
			return lastAccess;
		}
		
		public int getCount(){
			return count;
		}
		
		private String describeType() {
			if (type == Entry.TYPE_PAYING) {
				return StringDecoder.xorDecode("");

			} else if (type == Entry.TYPE_OTHER) {
				return StringDecoder.xorDecode("");

			} else if (type == Entry.TYPE_VENDOR) {
				return StringDecoder.xorDecode("");
			}  else if (type == Entry.TYPE_WHITELIST) {
				return StringDecoder.xorDecode("");
			} else if (type == Entry.TYPE_BLACKLIST) {
				return StringDecoder.xorDecode("");
			} else if (type == Entry.TYPE_DYNAMIC) {
				return StringDecoder.xorDecode("");
			}
			return "";
		}
		
		public String toString(){
			return new StringBuilder(StringDecoder.xorDecode("")).append(count).append(StringDecoder.xorDecode("")).append(CommonUtil.formatDate(created)).append(StringDecoder.xorDecode("")).append(CommonUtil.formatDate(lastAccess)).append(StringDecoder.xorDecode("")).append(describeType()).toString();		
		}
	}
}
