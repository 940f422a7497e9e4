package com.velronia.sradef.util;

import com.velronia.commons.l.UsageTracker;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FriendlyIPAddresses;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.AccessChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * <p> Keeps track how often an IP address or a user has made requests
 * and passes the access counts on to the registered access checkers </p>
 * 
 * 
 */
public class AccessTracker {

	private boolean enabled = false;
	private List<AccessEntry> userEntries;
	private List<AccessEntry> ipEntries;
	private static AccessTracker instance = null;
	private static final String LOG_CATEGORY = "";
	private List<AccessChecker> handlers = new ArrayList<AccessChecker>();
	
	/**
	 * Configures whether the Access Tracker system is enabled etc
	 * 
	 * @param flag True / False
	 */
	public void setEnabled(boolean flag) {
		enabled = flag;	
	}
	
	private void purgeExpiredIpEntries() {
		int minutes = 10;
		try {
			minutes = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} catch(NumberFormatException nfe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + System.getProperty(StringDecoder.decode("")));
		}
		long cutoff = System.currentTimeMillis() - 60000L * minutes;		
		for(int i = ipEntries.size() - 1; i >= 0; i--) {
			AccessEntry ae = ipEntries.get(i);
			if(ae.created < cutoff) {
				ipEntries.remove(i);
			}
		}		
	}
	
	/**
	 * Service method
	 * 
	 * @return total number of records cleared away
	 */
	public int clearEntries() {
		int records = ipEntries.size();
		records += userEntries.size();
		ipEntries.clear();
		userEntries.clear();
		
		return records;
	}

	/**
	 * Feature can be enabled or disabled
	 * 
	 * @return  True / False for enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	private void recordUserEntry(String userName) {
		if (!isEnabled()) {
			return;
		}
		
		AccessEntry ae = findUserEntry(userName);
		// Create a new one
		if (ae == null) {
			ae = new AccessEntry(userName);
			userEntries.add(ae);
		}
		ae.lastAccess = System.currentTimeMillis();
		ae.count++;
		LoggingFW.log(20000, this, userName + StringDecoder.decode(""));
	}
	
	private AccessEntry findIpEntry(String ip) {
		for (int i = 0; i < ipEntries.size(); i++) {
			if ((ipEntries.get(i)).name.equals(ip)) {
				return (ipEntries.get(i));
			}
		}
		return null;
	}
	
	/**
	 * Asks the registered access checkers whether the request is allowed
	 * 
	 * @param request	Servlet request
	 * @param user		Logged in user
	 * @param ip		IP Address
	 * 
	 * @return		True if access is allowed. False otherwise
	 */
	public boolean isAllowed(HttpServletRequest request, String user, String ip) {
		
		for(int i = 0; i < handlers.size(); i++) {
		
			// Entries by IP address
			AccessEntry entry = findIpEntry(ClientAddressResolver.getClientAddress(request));
			if (entry != null) {
				if(handlers.get(i).isAllowed(request, user, ip, entry.count, false)) {
						entry.lastAccess = System.currentTimeMillis();
						entry.count++;
						return true;
				}
			}
			// Entries by user
			entry = findUserEntry(user);
			if (entry != null) {
				if(handlers.get(i).isAllowed(request, user, ip, entry.count, true)) {
					entry.lastAccess = System.currentTimeMillis();
					entry.count++;
					return true;
				}
			}
		}
		return false;
	}

	private AccessEntry findUserEntry(String userName) {
		for (int i = 0; i < userEntries.size(); i++) {
			if ((userEntries.get(i)).name.equals(userName)) {
				return (userEntries.get(i));
			}
		}
		return null;
	}
	
	/**
	 * Access checkers with the same type name as the given one will be removed
	 * 
	 * @param checker	Checker to be remove
	 */
	public void removeHandler(AccessChecker checker) {
		for(int i = handlers.size() - 1; i >= 0; i--) {
			String name = checker.getTypeName();
				if(handlers.get(i).getTypeName().equals(name)) {
					handlers.remove(i);
				}
		}
	}
	
	/**
	 * Removes the user record matching the given name
	 * 
	 * @param user  User to be removed
	 */
	public void removeUserEntry(String user) {
		for(int i = 0; i < userEntries.size(); i++) {
			if(userEntries.get(i).name.equalsIgnoreCase(user)) {
				userEntries.remove(i);
				return; // Can have only one entry
			}
		}
	}
	
	/**
	 * Returns the user entries
	 * 
	 * @return	List of user entries. Each entry is a String array of length 4
	 */
	public List<String[]> getUserEntries() {
		List<String[]> rows = new ArrayList<String[]>();
		for(AccessEntry entry : userEntries) {
			rows.add(entry.toRow());
		}
		return rows;
	}

	/**
	 * Removes the IP address record matching the given the name
	 * 
	 * @param user  IP address to be removed
	 */
	public void removeIpEntry(String user) {
		for(int i = 0; i < ipEntries.size(); i++) {
			if(ipEntries.get(i).name.equalsIgnoreCase(user)) {
				ipEntries.remove(i);
				return; // Can have only one entry
			}
		}
	}
	
	/**
	 * Returns the IP entries
	 * 
	 * @return	List of IP Access entries. Each entry is a String array of length 4
	 */
	public List<String[]> getIpEntries() {
		List<String[]> rows = new ArrayList<String[]>();
		for(AccessEntry entry : ipEntries) {
			rows.add(entry.toRow());
		}
		return rows;
	}
	
	public void processRequest(HttpServletRequest request, String usr, String ip, boolean flag) {

		String clientAddress = ClientAddressResolver.getClientAddress(request);
		
		// ---------------- Housekeeping on every request --------
		if(!flag) { // Not a logon request
			LoggingFW.log(
					10000, 
					LOG_CATEGORY,
					StringDecoder.decode("") + usr + StringDecoder.decode("")
					+ ip + StringDecoder.decode("") + clientAddress);
			recordIpEntry(clientAddress);
			recordUserEntry(usr);
		}

		AccessEntry entry = findIpEntry(clientAddress);
		for(int i = 0; i < handlers.size(); i++) {
			int count = 0;
			if(entry != null) {
				count = entry.count;
			}
			handlers.get(i).recordAccess(request, usr, ip, flag, count, false);
		}
		
		// Now handle by user name, only if the tracker is enabled
		if(isEnabled()) {
			entry = findUserEntry(usr);
			for(int i = 0; i < handlers.size(); i++) {
				int count = 0;
				if(entry != null) {
					count = entry.count;
				}
				handlers.get(i).recordAccess(request, usr, ip, flag, count, true);
			}
		}

		// ----- If user logs on, remove the usage tracker entry for this IP address
		if (flag) {
			boolean success = UsageTracker.getInstance().removeEntry(clientAddress);
			if (success) {
				LoggingFW.log(20000, this,
						StringDecoder.decode("") + clientAddress + StringDecoder.decode(""));
			}
		}	
	}	
	
	private void purgeExpiredUserEntries() {
		int minutes = 10;
		try {
			minutes = Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		} catch(NumberFormatException nfe) {
			LoggingFW.log(40000, this, StringDecoder.decode("") 
					+ System.getProperty(StringDecoder.decode("")));
		}
		long cutoff = System.currentTimeMillis() - 60000L * minutes;		
		for(int i = userEntries.size() - 1; i >= 0; i--) {
			AccessEntry ae = userEntries.get(i);
			if(ae.created < cutoff) {
				userEntries.remove(i);
			}
		}		
	}

	
	/**
	 * Service method to add new access handler
	 * 
	 * @param checker		Access checker
	 */
	public void addHandler(AccessChecker checker) {
		handlers.add(checker);
	}
	
	/**
	 * @return  Singleton instance
	 */
	public static AccessTracker getInstance() {
		if (instance == null) {
			instance = new AccessTracker();
		} 
		instance.purgeExpiredIpEntries();
		instance.purgeExpiredUserEntries();
		
		return instance;
	}

	private AccessTracker() {
			
			ipEntries = new Vector<AccessEntry>();
			userEntries = new Vector<AccessEntry>();
	}
	
	private void recordIpEntry(String ip) {

		// Whitelisted addresses are not counted
		if (FriendlyIPAddresses.getInstance().isIPFriendly(ip)) {
			return;
		}

		AccessEntry ae = findIpEntry(ip);
		// Create a new one
		if (ae == null) {
			ae = new AccessEntry(ip); // Create a new one
			ipEntries.add(ae);
		}
		ae.lastAccess = System.currentTimeMillis();
		ae.count++;
		LoggingFW.log(20000, this, ip + 
				StringDecoder.decode(""));

	}
	
	private static class AccessEntry {

		String name; // IP address or user name
		int count;
		long created;
		long lastAccess;

		AccessEntry(String name) {
			this.name = name;
			created = System.currentTimeMillis();
			lastAccess = System.currentTimeMillis();
			count = 0;
		}
		
		String[] toRow() {
			String row[] = new String[4];
			row[0] = this.name;
			row[1] = FileUtil.formatTime(created);
			row[2] = FileUtil.formatTime(lastAccess);
			row[3] = "" + count;
			return row;
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
