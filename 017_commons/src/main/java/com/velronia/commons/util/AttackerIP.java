package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DNSLookup;
import com.velronia.commons.util.net.NetworkCalculator;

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

/**
 * This class provides a way to maintain a list of IP addresses which are known
 * to be doing something that may be considered illegal and need be labeled as 
 * blacklisted to have their connection refused.
 * 
 */
public class AttackerIP {
      
	private static AttackerIP singleton = null;
	/**
	 * Implement Singleton Pattern
	 * @return the shared instance
	 */
	public static AttackerIP getInstance() {
		if (singleton == null) {
			singleton = new AttackerIP();
		}
		return singleton;
	}
	
	/**
	 * Ordinals appear in DelayedIPHolder.toString and in the legend. Reordering these constants
	 * changes the numbers shown for existing types.
	 */
	public enum AttackerType {
		atSmtp420, atImapIncorrectPwd, atPop3IncorrectPwd, atSmtpIncorrectPwd, atImapPlainOnSSLPort, atPop3PlainOnSSLPort, atInvalidOperation
	};
	
	public class DelayedIPHolder {
		String ip;
		AttackerType aType;
		
		public DelayedIPHolder(String ipAddress, AttackerType aType) {
			this.ip = ipAddress;
			this.aType = aType;
		}

		/**
		 * Two holders are equal only when both the IP string and the type match. ip must not be
		 * null.
		 */
		public boolean equals(Object other) {
			if (other instanceof DelayedIPHolder) {
				DelayedIPHolder dip = (DelayedIPHolder)other;
				if (this.aType == dip.aType && this.ip.equals(dip.ip)) {
					return true;
				}
				return false;
			}
			return false;
		}
		
		/**
		 * The hash is built from the "ip-ordinal" text, so holders that are equal always hash the
		 * same.
		 */
		public int hashCode() {
			return this.toString().hashCode();
		}
		
		public String toString() {
			return ip + "-" + aType.ordinal();
		}
	}
	
	class WhitelistedHosts extends LiveFile {
		public WhitelistedHosts() {
			super (false, false, false);
		}
	
		protected File getFile() {
			return new File ("config", "whitelistsHostsForAttacker.txt");
		}
	}
	
	private Set<String> attackerIPList = new HashSet<String>();
	private List<String> cidrList = new ArrayList<String>();
	/**
	 * Each IP address may appear several times, ending up in different connections.
	 * We don't want to block an IP just because it appears once or twice. 
	 * This hash table stores IP Address, Attacker Type as KEY and number of times the
	 *  IP shows up as VALUE
	 */
	private Hashtable<DelayedIPHolder, Integer> delayedCounters = new Hashtable<DelayedIPHolder, Integer>();
	/**
	 * A counter - if its value exceeds this value, then we add it to the attacker list
	 */
	private int delayedCounterThreshold = 
		Integer.parseInt(System.getProperty("ip.blacklisted.threshold", "10"));
	
	private String attackerIPFileName = "config" + TGlob.FILE_SEP + "AttackerIP.txt";
	private WhitelistedHosts whiteListedHosts = new WhitelistedHosts();
	
	private AttackerIP() {
		readIP();
		LoggingFW.log(10000, this, "Total attacker IP address: " + this.attackerIPList.size());
	}
	
	/**
	 * Add a new IP address to the list of IP address that are known to cause
	 * problem. Blacklisted might be a better term for it.
	 * 
	 * @param ipAddress IP Address
	 */
	public void addAttacker(String ipAddress) {
		if (ipAddress == null) {
			return;
		}
		attackerIPList.add(ipAddress);
	}
	
	/**
	 * Add the given IP address to the list of delayed attackers, even though
	 * there is no message.
	 * 
	 * @param ipAddress IP address to be added
	 * @param type Type of event that caused this
	 * @return total number of occurrence for this IP and event.
	 */
	public int addDelayedAttacker(String ipAddress, AttackerType type) {
		return addDelayedAttacker(ipAddress, type, null);
	}
	
	/**
	 * Track a new operation for this IP address. If the same operation
	 * happens more than {@link #delayedCounterThreshold} times, then this method
	 * will register this IP as an attacker.
	 * 
	 * @param ipAddress IP address to be added
	 * @param type Type of event that caused this
	 * @param message Optional - detailed messages coming from the IP address
	 * @return total number of occurrence for this IP and event. -1 means nothing was done
	 */
	public int addDelayedAttacker(String ipAddress, AttackerType type, String message) {

		// The property is read on every call, so it can be switched at run time. Any value other
		// than "true" (case ignored) turns counting off.
		final boolean enabled = System.getProperty("delayed.ip.blacklisting.enabled", "true").equalsIgnoreCase("true");
		if (!enabled) {
			return -1;
		}
		
		final boolean isFriendly = FriendlyIPAddresses.getInstance().isIPFriendly(ipAddress);
		if (isFriendly) {
			return -1;
		}

		final DelayedIPHolder dip = new DelayedIPHolder(ipAddress, type);
		Integer existingCount = this.delayedCounters.get(dip);
		final int theCount;
		
		// A missing counter and a zero counter are treated the same way: counting starts at 1.
		if (existingCount == null || existingCount.intValue() == 0) {
			theCount = 1;
			this.delayedCounters.put(dip, theCount);
		} else {
			theCount = existingCount.intValue() + 1;
			this.delayedCounters.put(dip, theCount);
		}
		
		// An address that is already listed is not logged or added again, but its counter keeps
		// growing.
		if (theCount > this.delayedCounterThreshold && !this.attackerIPList.contains(ipAddress)) {
			final boolean verbose = System.getProperty("block.ip.for.too.many.invalid.operations", "false").equalsIgnoreCase("true");
			if (verbose) {
				LoggingFW.log(
						40000, 
						this, 
						"Adding " + ipAddress + " to block list. Total encounters: " + theCount + ". Type: " + type + ", message: " + (message == null ? "None" : message));
			} else {
				LoggingFW.log(
						20000, 
						this, 
						"Adding " + ipAddress + " to block list. Total encounters: " + theCount + ". Type: " + type);

			}
			
			// The DNS lookup happens only when the threshold is crossed. For a whitelisted host
			// the counter is dropped, so counting restarts at 1 and the lookup repeats after the
			// next crossing.
			if (isIPWhitelisted(ipAddress)) {
				this.delayedCounters.remove(dip);
			} else {
				addAttacker(ipAddress);
			}
		}
		
		return theCount; 
	}
	
	/**
	 * Returns an iterator over IP addresses of all attackers. 
	 * When requested, the list is sorted in ascending order.
	 * 
	 * @param sorted specify false if you don't want the list to sorted.
	 * @return an iterator over IP addresses of all attackers
	 */
	public Iterator<String> getAddresses(boolean sorted) {
		
		// We don't have to do sort
		if (!sorted) {
			return this.attackerIPList.iterator();
		}
		
		// Add contents from attackerIPlist into a temp list and sort it
		List<String> tmpData = new ArrayList<String>();
		tmpData.addAll(this.attackerIPList);
		Collections.sort(tmpData);
		
		return tmpData.iterator();
	}
	
	public String getAttackerIPFileName() {
		return attackerIPFileName;
	}
	
	public List<String> getDelayedAddresses() {
		List<String> delayedList = new ArrayList<String>();
		
		Enumeration<DelayedIPHolder> keys = this.delayedCounters.keys();
		while (keys.hasMoreElements()) {
			DelayedIPHolder oneIP = keys.nextElement();
			delayedList.add(oneIP.toString() + "\tCount: " + this.delayedCounters.get(oneIP));
		}
		
		return delayedList;
	}
	
	public String getLegendsForDelayedCounters() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Smtp420: ").append(AttackerType.atSmtp420.ordinal()).append("\r\n");
		buffer.append("ImapIncorrectPwd: ").append(AttackerType.atImapIncorrectPwd.ordinal()).append("\r\n");
		buffer.append("Pop3IncorrectPwd: ").append(AttackerType.atPop3IncorrectPwd.ordinal()).append("\r\n");
		buffer.append("SmtpIncorrectPwd: ").append(AttackerType.atSmtpIncorrectPwd.ordinal()).append("\r\n");
		buffer.append("ImapPlainOnSSLPort: ").append(AttackerType.atImapPlainOnSSLPort.ordinal()).append("\r\n");
		buffer.append("Pop3PlainOnSSLPort: ").append(AttackerType.atPop3PlainOnSSLPort.ordinal()).append("\r\n");
		
		buffer.append("InvalidOperation: ").append(AttackerType.atInvalidOperation.ordinal()).append("\r\n");
		
		return buffer.toString();
	}
	
	/**
	 * Check whether the IP is in the list of known IP attackers
	 * @param ipAddress target IP address
	 * @return if yes, response would be true; otherwise false
	 */
	public boolean isAttacker(String ipAddress) {
		// An exact match is checked first, then the CIDR ranges loaded from the file. addAttacker
		// adds only exact entries, never ranges. Every hit is logged.
		boolean answer = this.attackerIPList.contains(ipAddress);
		
		if (!answer) {
			for (String oneCidr : this.cidrList) {
				if (NetworkCalculator.isAddressInRange(ipAddress, oneCidr)) {
					answer = true;
					break;
				}
			}
		}
		
		if (answer) {
			LoggingFW.log(10000, "IPAttacker", ipAddress);
		}
		return answer;
	}
	
	/**
	 * Returns {@code true} if the IP address resolves into something like X.comcast.net and false
	 * otherwise. If the config file cannot be read, then this method would return false irrespective
	 * of what was passed in.
	 * 
	 * @param ipAddress IP address to be checked
	 * @return If the IP address resolves into something like X.comcast.net true else false
	 */
	private boolean isIPWhitelisted(String ipAddress) {
		
		String hostName = DNSLookup.getHostNameThruDNS(ipAddress);
		// Each whitelist entry is matched as a plain suffix of the resolved host name.
		List<String> hosts = whiteListedHosts.getData(false);
		for (String host : hosts) {
			if (hostName.endsWith(host)) {
				LoggingFW.log(20000, this, "Skipping blocking an IP since it is whitelisted. IP: " + ipAddress + ", host: " + hostName);
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Read content from file into a ArrayList
	 * @return Number of IP addresses loaded from the file
	 */
	public int readIP() {
	
		// The set is replaced, so addresses added at run time through addAttacker are dropped.
		// When the file does not exist, -1 is returned and the set is left empty.
		this.attackerIPList = new HashSet<String>();

		File attackerIPFile = new File(this.attackerIPFileName);
		if (!attackerIPFile.exists()) {
			return -1;
		}
		
		try {
			FileReader fReader = new FileReader(attackerIPFile);
			LineNumberReader reader = new LineNumberReader(fReader);
			String oneLine;
			while ((oneLine = reader.readLine()) != null) {
				
				// Lines that are blank or start with '#' after trimming are skipped.
				if (oneLine.trim().startsWith("#") || oneLine.trim().length() == 0) {
					continue;
				}

				String trimmedIP = oneLine.trim();
				this.attackerIPList.add(trimmedIP);
				// An entry with '/' after its first character goes both into the exact set and
				// into the CIDR list.
				if (trimmedIP.indexOf('/') > 0) {
					this.cidrList.add(trimmedIP);
				}
			}
			
			fReader.close();
			
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read AttackerIP.txt. " + e.getMessage());
		}
		
		return this.attackerIPList.size();
	}
	
	
	/**
	 * The delayed counters for this IP are removed under every type. Keys are collected first so
	 * the table is not changed while it is being enumerated. The result tells only whether the
	 * exact entry was present; CIDR ranges are not touched.
	 */
	public boolean removeIP(String ip) {
		
		List<DelayedIPHolder> holders = new ArrayList<DelayedIPHolder>();
		Enumeration<DelayedIPHolder> keys = this.delayedCounters.keys();
		
		while (keys.hasMoreElements()) {
			DelayedIPHolder candidate = keys.nextElement();
			if (candidate.ip.equals(ip)) {
				holders.add(candidate);
			}
		}

		for (DelayedIPHolder holder : holders) {
			this.delayedCounters.remove(holder);
		}

		return this.attackerIPList.remove(ip);
	}
	
	/**
	 * Sets the file that readIP() loads addresses from
	 * @param attackerIPFileName path of the attacker IP file
	 */
	public void setAttackerIPFileName(String attackerIPFileName) {
		// The new name is used only on the next readIP call.
		this.attackerIPFileName = attackerIPFileName;
	}
}
