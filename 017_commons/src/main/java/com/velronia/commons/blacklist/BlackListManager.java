package com.velronia.commons.blacklist;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FriendlyIPAddresses;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.ProxyIP;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.config.SimpleXMLReader;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DNSLookup;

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

/**
 * Keeps one in-memory blacklist of IPs (buggers) and a short-lived cache of IPs that passed the
 * external checks (goodGuys). Both are Hashtables, so single get/put/remove calls are
 * synchronized, but multi-step sequences are not.
 */
public class BlackListManager {

	public static final String BLOCK_TORRED_IP = "block.torred.ip";
	private static BlackListManager singleton = null;

	/**
	 * Returns singleton instance of this object
	 */
	public static BlackListManager getInstance() {
		if (singleton == null) {
			singleton = new BlackListManager();
		}
		return singleton;
	}

	/**
	 * Any value other than "false", compared ignoring case, turns Tor blocking on. An unset
	 * property counts as "false".
	 */
	public static boolean isTorEnabled() {
		if (System.getProperty(BLOCK_TORRED_IP, "false").equalsIgnoreCase("false")) {
			return false;
		} else {
			return true;
		}
	}

	public static void main(String[] arg) {
		String ipAddress;
		if (arg.length == 0) {
			ipAddress = TGlob.prompt("Enter IP", "");
		} else {
			ipAddress = arg[0];
		}

		if (ipAddress == null || !TGlob.isValidIP(ipAddress)) {
			System.out.println("Invalid IP specified");
			return;
		}
		if (BlackListManager.getInstance().checkOneIP(ipAddress)) {
			System.out.println("IP is blacklisted");
		} else {
			System.out.println("IP is clean");
		}
	}

	public static void setTorEnabled(boolean enable) {
		if (enable) {
			System.setProperty("block.torred.ip", "true");
		} else {
			System.setProperty("block.torred.ip", "false");
		}
	}

	/**
	 * This inner class is used internally by the main class to store additional information about IPs that gets
	 * stored
	 */
	public class BlackListRecordHolder {
		/**
		 * These values double as indexes into minimumHitCounter, which has seven slots so that 1
		 * through 6 fit and slot 0 is unused.
		 */
		public final static int SOURCE_VELRONIA = 1;
		public final static int SOURCE_STOPSPAM = 2;
		public final static int SOURCE_MANUAL = 3;
		public final static int SOURCE_DNSBL = 4;
		public final static int SOURCE_TOR = 5;
		public final static int SOURCE_HACK_ATTACKS = 6;

		long firstEncountered = System.currentTimeMillis();
		long lastEncountered = firstEncountered;
		int hitCount = 1;
		int source;

		BlackListRecordHolder() {
		}

		public long getFirstEncountered() {
			return firstEncountered;
		}

		public int getHitCount() {
			return hitCount;
		}

		public long getLastEncountered() {
			return lastEncountered;
		}

		private String sourceToStr() {
			if (source == BlackListRecordHolder.SOURCE_DNSBL) {
				return "DNSBL";
			} else if (source == BlackListRecordHolder.SOURCE_HACK_ATTACKS) {
				return "Hacker";
			} else if (source == BlackListRecordHolder.SOURCE_MANUAL) {
				return "Manual";
			} else if (source == BlackListRecordHolder.SOURCE_STOPSPAM) {
				return "StopSpam";
			} else if (source == BlackListRecordHolder.SOURCE_VELRONIA) {
				return "Velronia";
			} else if (source == BlackListRecordHolder.SOURCE_TOR) {
				return "Tor Node";
			}

			return "Unknown";
		}

		@Override
		public String toString() {
			return "Hits: " + hitCount + ", first encounter: " + TGlob.formatDate(firstEncountered) + ", last encounter: "
					+ TGlob.formatDate(lastEncountered) + ", source = " + sourceToStr();
		}
	}

	private Hashtable<String, BlackListRecordHolder> buggers = new Hashtable<String, BlackListRecordHolder>();
	private Hashtable<String, BlackListRecordHolder> goodGuys = new Hashtable<String, BlackListRecordHolder>();
	/**
	 * Threshold per source, indexed by the SOURCE_* value. A record counts as blacklisted once its
	 * hitCount is above the threshold, so the default 0 blocks on the first hit.
	 */
	private int[] minimumHitCounter = new int[7];

	private int cleanCount = 0;
	private long lastTorCheckedOn = 0;

	/**
	 * Constructor
	 */
	private BlackListManager() {
		for (int i = 0; i < minimumHitCounter.length; i++) {
			minimumHitCounter[i] = 0;
		}

		if (isTorEnabled()) {
			LoggingFW.log(20000, this, "Initializing Tor Nodes...");
		}
		// Runs only when Tor blocking is on. It may fetch the exit list over the network, so
		// building the singleton can be slow.
		initializeTor(); // This must be after minimumHitCount is setup
	}

	/**
	 * Standard add is a SOURCE_VELRONIA
	 * 
	 * @param siaS
	 */
	public void add(String siaS) {
		add(siaS, BlackListRecordHolder.SOURCE_VELRONIA);
	}

	/**
	 * Adds an IP address to the black list.
	 * 
	 * @param siaS
	 */
	public void add(String siaS, int source) {

		// The friendly-IP skip applies only when the property is exactly "true", compared with
		// case.
		if (System.getProperty("enable.friendlyIP.b4.blacklisting.ip", "false").equals("true")) {
			// if we receive an IP that is marked as friendly IP, then don't add it to the black list
			if (FriendlyIPAddresses.getInstance().isIPFriendly(siaS)) {
				return;
			}
		}
		String hostname;

		// Tor nodes should remain blocked
		if (source != BlackListRecordHolder.SOURCE_TOR) {
			hostname = DNSLookup.getHostNameThruDNS(siaS).toLowerCase();
			if (hostname.endsWith(".msn.com") || hostname.endsWith(".googlebot.com") || hostname.endsWith(".yahoo.net")
					|| hostname.endsWith(".baidu.com") || hostname.endsWith(".baidu.jp") || hostname.endsWith(".google.com")
					|| hostname.endsWith(".yandex.com") || hostname.endsWith(".yandex.net") || hostname.endsWith(".yandex.ru")) {
				// Seems to be a search engine crawler IP, don't black list
				return;
			}
		}

		// Get hold of this record
		BlackListRecordHolder record = buggers.get(siaS);

		// If not found
		if (record == null) {

			// Create it
			record = new BlackListRecordHolder();
			record.source = source;
			buggers.put(siaS, record);

		} else {

			// Increase hit count
			record.hitCount++;
			record.lastEncountered = System.currentTimeMillis();
		}
	}

	/**
	 * Use this method when an IP is white listed. This is more of a cache that will help the system avoid calling
	 * DNSLookup time and again.
	 * 
	 * @param siaS
	 */
	private void addGoodGuy(String siaS) {
		// Good guys have no special rules
		BlackListRecordHolder record = goodGuys.get(siaS);
		if (record == null) {
			record = new BlackListRecordHolder();
			goodGuys.put(siaS, record);
		} else {
			// Increase hit count
			record.hitCount++;
			record.lastEncountered = System.currentTimeMillis();
		}
	}

	/**
	 * This method will do a look up against external sources with the information from the given request. The main
	 * idea is that it will do a lookup only once for the entire session so that we don't make lots of calls to the
	 * remote site.
	 * 
	 * @return True indicates that the current IP was found in an external black list
	 */
	public boolean checkAndAdd(HttpServletRequest hreqRequest) {
		// At most one external lookup per session. The flag is set further down, after the
		// already-listed check.
		if(hreqRequest.getSession().getAttribute("ipCheckedForBL") != null) {
			return false;
		}
		
		String ipAddress = ProxyIP.getRemoteIP(hreqRequest);

		// IPs already blacklisted return false here and do not set the session flag, so they are
		// checked again on every request.
		if(isBlackListed(ipAddress, false)) {
			return false;
		}

		// Set a flag so that we won't check the remote IP again for this session
		hreqRequest.getSession().setAttribute("ipCheckedForBL", true);

		// Local IPs are flagged for the session but never sent to the external services.
		if (HostInfo.isValidLocalIP(ipAddress)) {
			return false;
		}
		
		return checkOneIP(ipAddress);
		
		
	}

	/**
	 * Looks up one IP (using external services like stop forum span dot com) If it is blacklisted, return true and add
	 * to our blacklist manager (which can be accessed using isBlackListed method of this class
	 * 
	 * @param ip
	 *            Remote IP as specified in the request (in case IP sharing is used you need to hand over original IP
	 *            using the ProxyIP class)
	 * 
	 * @return True indicates that the current IP is in black list
	 */
	private boolean checkOneIP(String ip) {
		// Property "disable.stop.forum.spam": "2" skips every check, "1" runs only the DNSBL
		// lookup, and any other value runs both.
		if (System.getProperty("disable.stop.forum.spam", "0").equals("2")) {
			// Don't do any check
			return false;
		}

		// A cached good guy is trusted until removeGoodGuys drops it, ten minutes after its last
		// encounter.
		if (isGoodGuy(ip)) {
			addGoodGuy(ip);
			return false; // Pre-approved
		}

		String fullDNSBLIP = "";
		String ipFromDNSBL;
		try {
			fullDNSBLIP = DNSLookup.reverseIP(ip) + ".dnsbl.tornevall.org";
			ipFromDNSBL = DNSLookup.getInstance().lookupA("", fullDNSBLIP);
			// DNSBL listings answer with an address in 127.0.0.x. "NOTFOUND" or "ERROR" means the
			// IP is not listed or the lookup failed.
			if (!(ipFromDNSBL.equals("NOTFOUND") || ipFromDNSBL.equals("ERROR")) && ipFromDNSBL.startsWith("127.0.0")) {
				add(ip, BlackListRecordHolder.SOURCE_DNSBL);
				LoggingFW
						.log(20000, this, ip + " found in DNSBL, adding to black list. " + ipFromDNSBL);
				return true;
			}

		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		if (System.getProperty("disable.stop.forum.spam", "0").equals("1")) {
			addGoodGuy(ip);
			return false;
		}

		String urlString = "http://www.stopforumspam.com/api?ip=" + ip;

		try {
			String resultString = TGlob.fetchUrl(urlString);
			SimpleXMLReader objxmlReader = new SimpleXMLReader(resultString);
			String appears = objxmlReader.getValue("appears");
			if (appears != null && appears.equalsIgnoreCase("yes")) {
				add(ip, BlackListRecordHolder.SOURCE_STOPSPAM);
				LoggingFW.log(10000, this, ip + " found in StopForumSpam, adding to black list");
				return true;
			} else {
				addGoodGuy(ip);
				return false;
			}

		} catch (VelroniaException e) {
			LoggingFW.log(10000, this, "Unable to connect stopforumspan.com. " + e.getMessage());
			addGoodGuy(ip);
			return false;
		}
	}

	public String displaySummaryInHTML() {
		return displaySummaryInHTML(false);
	}

	/**
	 * This method returns a summary of black list manager content in HTML format.
	 * 
	 * @param addAllDetailsToOutput
	 *            (By turning this on it will cause the sytem to add all IP addresses along with additional
	 *            informatioin to the returned string)
	 * 
	 * @return Summary view of this black list
	 */
	public String displaySummaryInHTML(boolean addAllDetailsToOutput) {

		StringBuffer outp = new StringBuffer();
		int stopForumSpamCount = 0;
		int velroniaCount = 0;
		int manualCount = 0;
		int dnsBLCount = 0;
		int torCount = 0;
		// Starts at the current time, so an empty blacklist reports "now" as the oldest record.
		long oldestRecord = System.currentTimeMillis();
		StringBuffer outpTmp = new StringBuffer();

		outpTmp.append("<h2>IP Addresses</h2>");

		// Loop through all IP addresses
		BlackListRecordHolder record;
		Enumeration<String> strLIPs = buggers.keys();
		while (strLIPs.hasMoreElements()) {
			String ip = strLIPs.nextElement();
			record = buggers.get(ip);

			// SOURCE_HACK_ATTACKS records match none of these branches and are not counted in any
			// row.
			if (record.source == BlackListRecordHolder.SOURCE_VELRONIA) {
				velroniaCount++;
			} else if (record.source == BlackListRecordHolder.SOURCE_STOPSPAM) {
				stopForumSpamCount++;
			} else if (record.source == BlackListRecordHolder.SOURCE_MANUAL) {
				manualCount++;
			} else if (record.source == BlackListRecordHolder.SOURCE_DNSBL) {
				dnsBLCount++;
			} else if (record.source == BlackListRecordHolder.SOURCE_TOR) {
				torCount++;
			}

			if (addAllDetailsToOutput) {
				outpTmp.append(ip).append(" - ").append(record.toString()).append("<br>");
			}

			if (record.firstEncountered < oldestRecord) {
				oldestRecord = record.firstEncountered;
			}
		}

		outp.append("<table style='border:1px solid #999999;background-color: #DDDDDD'>");
		outp.append("<tr><th align='right'>Oldest record:</th><td>").append(TGlob.formatDate(oldestRecord)).append("</td></tr>");
		outp.append("<tr><th align='right'>Total removed:</th><td>").append(cleanCount).append("</td></tr>");
		outp.append("<tr><th align='right'>Added by StopForumSpam:</th><td>").append(stopForumSpamCount).append("</td></tr>");
		outp.append("<tr><th align='right'>Added by DNSBL:</th><td>").append(dnsBLCount).append("</td></tr>");
		outp.append("<tr><th align='right'>Added by Velronia:</th><td>").append(velroniaCount).append("</td></tr>");
		outp.append("<tr><th align='right'>Added by Tor:</th><td>").append(torCount).append("</td></tr>");
		outp.append("<tr><th align='right'>Added Manually:</th><td>").append(manualCount).append("</td></tr>");
		outp.append("<tr><th align='right'>Total:</th><td>").append(stopForumSpamCount + velroniaCount + manualCount + dnsBLCount)
				.append("</td></tr></table>");

		if (addAllDetailsToOutput) {
			outp.append(outpTmp.toString());
		}

		return outp.toString();
	}

	/**
	 * This method will set up this black list manager to run auto-cleanup of bugger list. There is how it works:
	 * <ul>
	 * <li>Every minute it checks buggers and removes any thing that has not been encountered for more than x days
	 * <li>Every minute it checks good guys and will remove any thing not encountered for more than 10 minutes
	 * </ul>
	 * 
	 * @param days
	 *            Number of days after which any IP in this black list that has not been encountered will be cleaned
	 */
	public void enableAutoCleanup(final int days) {
		// Each call starts one more endless thread. Interrupts are swallowed, so the loop never
		// stops.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(60000);
						removeStaleBugger(days);
						removeGoodGuys();
						LoggingFW.log(10000, this, "Cleaning complete. Good guy size: " + goodGuys.size()
								+ ", bugger size: " + buggers.size());
					} catch (InterruptedException e) {
					}
				}

			}
		};

		new Thread(runnable).start();
		LoggingFW.log(20000, this, "Enabling auto-cleanup for Buggers");
	}

	/**
	 * Returns a map of buggers keyed by IP address
	 */
	public Map<String, BlackListRecordHolder> getBuggers() {
		// Returns the live table, not a copy. Changes made through the returned map act directly
		// on the blacklist.
		return buggers;
	}

	/**
	 * This method returns list of bugger IPs along with their data in user friendly format.
	 */
	public List<String> getBuggersAsStringList() {

		StringBuffer outp = null;
		List<String> answers = new ArrayList<String>(buggers.size());

		// Loop through all IP addresses
		BlackListRecordHolder record;
		Enumeration<String> strLIPs = buggers.keys();
		while (strLIPs.hasMoreElements()) {
			String ip = strLIPs.nextElement();
			record = buggers.get(ip);

			outp = new StringBuffer();
			outp.append("<b>").append(ip).append("</b>: ").append(record.toString());
			answers.add(outp.toString());
		}

		return answers;
	}

	/**
	 * Returns a list of all Buggers in the key IP address 1. key - IP Address 2. first - first encountered 3. last -
	 * last encountered 4. hit - number of hit on this IP Address 5. source - string indicating the source of black
	 * listing
	 */
	public List<String[]> getBuggerList() {

		String[] buffer;
		List<String[]> answers = new ArrayList<String[]>(buggers.size());

		// Loop through all IP addresses
		BlackListRecordHolder record;
		Enumeration<String> strLIPs = buggers.keys();
		while (strLIPs.hasMoreElements()) {
			String ip = strLIPs.nextElement();
			record = buggers.get(ip);

			// An entry can be removed by the cleanup thread between keys() and get(), so get() may
			// return null.
			if (record == null) {
				continue;
			}

			if (record.source == BlackListRecordHolder.SOURCE_TOR) {
				// Tor nodes are not returned
				continue;
			}

			// key, fe, le, hit, source
			buffer = new String[5];
			buffer[0] = ip;
			buffer[1] = TGlob.formatDate(record.firstEncountered);
			buffer[2] = TGlob.formatDate(record.lastEncountered);
			buffer[3] = "" + record.hitCount;
			buffer[4] = record.sourceToStr();

			answers.add(buffer);
		}

		return answers;
	}

	/**
	 * Returns a map of good guys keyed by IP address. Good guys are those IP addresses that passed the external black
	 * list checks.
	 */
	public Map<String, BlackListRecordHolder> getGoodGuys() {
		return goodGuys;
	}

	/**
	 * Returns a list of good guys as String.
	 */
	public List<String> getGoodGuysAsStringList() {

		StringBuffer outp = null;

		List<String> answers = new ArrayList<String>(goodGuys.size());

		// Loop through all IP addresses
		BlackListRecordHolder record;
		Enumeration<String> strLIPs = goodGuys.keys();
		while (strLIPs.hasMoreElements()) {
			String ip = strLIPs.nextElement();
			record = goodGuys.get(ip);

			outp = new StringBuffer();
			outp.append("<b>").append(ip).append("</b>: ").append(record.toString());
			answers.add(outp.toString());
		}

		return answers;
	}

	/**
	 * Returns the minimum number of hits that should be seen against an arbitrary entry before this system should treat
	 * that entry as blocked.
	 * 
	 * @param source
	 *            One of the public static final integer values from the inner class BlackListRecordHolder
	 * @return The minimum hit count, 0 for an unknown source
	 */
	public int getMinimumHitsBeforeBlacklisting(int source) {
		// Sources outside 1..6, including 0, fall back to a threshold of 0.
		if (source < 1 || source >= minimumHitCounter.length) {
			return 0; // By default
		}
		return minimumHitCounter[source];
	}

	/**
	 * Read list of tor IP nodes and puts them into black list manager. This code will fetch the list of TOR nodes if
	 * blocking Tor is enabled and that it has been more than half and hour since it was fetched last.
	 */
	private synchronized void initializeTor() {
		if (!isTorEnabled()) {
			return;
		}

		// Don't do it too frequently
		if (lastTorCheckedOn + 1800000 > System.currentTimeMillis()) {
			return;
		}

		String content;
		String urlString = "https://www.dan.me.uk/torlist/?exit";

		try {

			File torCache = new File(TempFileManager.getInstance().getTempFolderLocation(), "torCache.txt");

			// Fetch only if the cache is 5 hours old or if cache is non existent / size 0
			if (!torCache.exists() || torCache.length() <= 0 || torCache.lastModified() + 18000000 <= System.currentTimeMillis()) {
				content = TGlob.fetchUrl(urlString);

				// Replies of 1000 characters or fewer are not cached but are still parsed below.
				if (content != null && content.length() > 1000) {
					// Store it
					TGlob.saveToFile(torCache, content);
				}
			} else {
				// Use cache
				content = TGlob.getFileContents(torCache);
			}

			StringReader sr = new StringReader(content);
			LineNumberReader lin = new LineNumberReader(sr);
			String ip;

			while (true) {
				ip = lin.readLine();
				if (ip == null) {
					break;
				}
				if (ip.isEmpty()) {
					continue;
				}

				// Re-adding an existing Tor entry refreshes lastEncountered. This keeps Tor nodes
				// from going stale in removeStaleBugger.
				add(ip, BlackListRecordHolder.SOURCE_TOR);
			}

			lastTorCheckedOn = System.currentTimeMillis();

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to fetch list of TOR exits. Error: " + e.getMessage());
		} catch (IOException e) {
			LoggingFW
					.log(40000, this, "Unable to fetch list of TOR exits due to IOException. Error: " + e.getMessage());
		}
	}
	
	/**
	 * Checks whether the entry for the given parameter <i>key</i> is present in the black list or not. 
	 * This method is exactly same as {@link #isBlackListed(String, boolean, int)}
	 * except that here we don't indicate the source of black list query. Internally it calls 
	 * isBlackListed(String, boolean, int). Refer to that method for details.
	 *  
	 * @param key
	 * @param increment
	 */
	public boolean isBlackListed(String key, boolean increment) {
		return isBlackListed(key, increment, 0);
	}

	/**
	 * Checks whether the entry for the given parameter <i>key</i> is present in the black list and returns the result
	 * to the caller.
	 * 
	 * @param key
	 * @param increment
	 *            True increments the hit count of the entry
	 * @return True indicates that the given key is in blacklist
	 */
	public boolean isBlackListed(String key, boolean increment, int source) {
		// Called on every lookup. It returns at once unless Tor is enabled and 30 minutes have
		// passed since the last load.
		initializeTor();
		BlackListRecordHolder item = buggers.get(key);
		if (item == null) {
			return false;
		}

		// A source of 0 matches records from any source.
		if (source > 0) {
			if (item.source != source) {
				return false;
			}
		}

		// Increment
		if (increment) {
			item.hitCount++;
			item.lastEncountered = System.currentTimeMillis();
		}

		// Is it time to allow/disallow?
		if (item.hitCount > getMinimumHitsBeforeBlacklisting(source)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This method returns whether the given IP address is in good guys list. If it is found it returns TRUE, otherwise
	 * FALSE
	 * 
	 * @param ip
	 * @return True indicates that the given IP is in what we believe is a good guys list
	 */
	private boolean isGoodGuy(String ip) {

		BlackListRecordHolder record = goodGuys.get(ip);
		if (record != null) {
			return true;
		}
		return false;
	}

	/**
	 * This method will go through the good guys list and will remove any one it finds that is older than 10 minutes. You
	 * can choose to use auto-cleanup feature or yourself manually call this method from your code as needed.
	 */
	public void removeGoodGuys() {
		Enumeration<String> strLIPs = goodGuys.keys();
		while (strLIPs.hasMoreElements()) {
			String ip = strLIPs.nextElement();
			BlackListRecordHolder record = goodGuys.get(ip);
			if (record == null) {
				continue;
			}

			// check to see if 10 minute elapsed
			if (record.lastEncountered < (System.currentTimeMillis() - (10 * 60 * 1000))) {
				goodGuys.remove(ip);
				LoggingFW.log(10000, this, "Removing: " + ip + " from GoodGuy list");
			}
		}
	}

	/**
	 * Removes one single IP address from the black list completely
	 * 
	 * @param ip
	 * @return TRUE incidates that IP was in the list and has been removed successfully
	 */
	public boolean removeOneIP(String ip) {
		BlackListRecordHolder record = buggers.remove(ip);
		if (record != null) {
			// cleanCount is shown as "Total removed" in the HTML summary.
			cleanCount++;
			return true;
		}
		return false;
	}

	/**
	 * This method will iterate through the bugger list - the bad guys - and remove any one that has not been
	 * encountered for more than x days, where the value of X is specified as parameter.
	 * 
	 * @param days
	 */
	public void removeStaleBugger(int days) {
		Enumeration<String> strLIPs = buggers.keys();
		while (strLIPs.hasMoreElements()) {
			String ip = strLIPs.nextElement();
			BlackListRecordHolder record = buggers.get(ip);
			if (record == null) {
				continue;
			}

			// check to see if 24 hours * days per day elapsed
			if (record.lastEncountered < (System.currentTimeMillis() - (86400L * days * 1000))) {

				record = buggers.remove(ip);
				if (record != null) {
					cleanCount++;
				}
			}
		}
	}

	/**
	 * This method will change the value of minimum hits required before being considered a black listing candidate
	 * 
	 * @param source
	 * @param count
	 */
	public void setMinimumHitsBeforeBlackListing(int source, int count) {
		// Sources outside 1..6 are ignored without any error, so the threshold for source 0 is
		// always 0.
		if (source < 1 || source >= minimumHitCounter.length) {
			return;
		}

		minimumHitCounter[source] = count;
	}
}
