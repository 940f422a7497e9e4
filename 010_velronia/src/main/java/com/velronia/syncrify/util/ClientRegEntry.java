package com.velronia.syncrify.util;

import com.velronia.commons.util.CommandLine;

import unnamed.StringDecoder;

public class ClientRegEntry implements Comparable<ClientRegEntry>  {
	
	private static final String NOT_AVAILABLE = "NotAvailable";

	/** Date when the first time this user connected. */
	long firstConnectionDate;

	/** Date when the most recent time this user connected. */
	long lastConnectionDate;

	/** Name of the host/computer */
	String hostName;

	/** IP from which this client is last seen connecting from */
	String lastConnectingIP;

	/** Mac address */
	String macAddress;
	
	/** Client ID */
	String clientId;
	
	private boolean valid;
	
	final ClientRegistry registry;
	
	String userId;
	
	public String getUserId() {
		return userId;
	}

	/**
	 * Create a blank entry;
	 */
	public ClientRegEntry(final ClientRegistry argRegistry, long firstDate, long lastDate, String hostName, String clientId, String macAddress, String ip) {
		this.registry = argRegistry;
		this.firstConnectionDate = firstDate;
		this.lastConnectionDate = lastDate;
		this.clientId = clientId;
		this.hostName = hostName;
		this.macAddress = macAddress;
		this.lastConnectingIP = ip;
		this.valid = true;
	}

	public void setFirstConnectionDate(long in) {
		this.firstConnectionDate = in;
	}

	public void setLastConnectionDate(long in) {
		this.lastConnectionDate = in;
	}

	public void setHostName(String in) {
		this.hostName = in;
	}

	public String getClientId() {
		return clientId;
	}

	public void setLastConnectingIP(String in) {
		this.lastConnectingIP = in;
	}

	public int compareTo(ClientRegEntry o) {
		ClientRegEntry r = o;
		return this.hostName.compareTo(r.hostName);
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}
		
    /**
     * Create new instance and parse the string.
     * 
     * @param regLine
     *            Input string to parse the info from
     */ 
	public ClientRegEntry(final ClientRegistry argRegistry, String regLine) {
		this.registry = argRegistry;
		
		CommandLine cmdLine = new CommandLine(regLine,"|");
		try {
			this.firstConnectionDate = Long.parseLong(cmdLine.getToken(0));
			this.lastConnectionDate = Long.parseLong(cmdLine.getToken(1));
			this.hostName = cmdLine.getToken(2);
			
			// clientId
			if (cmdLine.getTokenCount()>=4) {
				this.clientId=cmdLine.getToken(3);
			} else {
				this.clientId = "OLD";
			}
			
			// macAddress
			if (cmdLine.getTokenCount()>=5) {
				this.macAddress=cmdLine.getToken(4);
			} else {
				this.macAddress = "-";
			}
			
			if (cmdLine.getTokenCount()>=6) {
				this.userId=cmdLine.getToken(5);
				if(userId.equalsIgnoreCase(StringDecoder.decode(""))) {
					this.userId = NOT_AVAILABLE;
				}
			} else {
				this.userId = NOT_AVAILABLE;
			}
			
			this.valid = true;
		} catch (Exception exception) {
			this.valid = false;
		}
	}

	public void setUserId(String user) {
		this.userId = user;		
	}

	/**
	 * @return the lastConnecingIP
	 */
	public String getLastConnectingIP() {
		if (this.lastConnectingIP == null) {
			return "";
		}
		return lastConnectingIP;
	}
	
	/**
	 * @return the firstConnectionDate
	 */
	public long getFirstConnectionDate() {
		return firstConnectionDate;
	}

	/**
	 * @return the lastConnectionDate
	 */
	public long getLastConnectionDate() {
		return lastConnectionDate;
	}

	/**
	 * Overridden toString.
	 * 
	 * @return String representation for this object including date first connected, date last connected and the host name.
	 */
	public String toString() {
		String validatedUser = userId;
		if (userId == null || userId.isEmpty() || userId.equalsIgnoreCase(StringDecoder.decode(""))) {
			validatedUser = NOT_AVAILABLE;
		}
		return firstConnectionDate + "|" + lastConnectionDate + "|" + hostName
				+ "|" + clientId + "|" + macAddress + "|" + validatedUser;
	}

	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
