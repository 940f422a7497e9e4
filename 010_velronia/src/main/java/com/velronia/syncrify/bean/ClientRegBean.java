package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class ClientRegBean implements Comparable<ClientRegBean>{
	
	private String userId;
	private String macAddress;
	private String clientId;
	private long firstConnectionDate;
	private long lastConnectionDate;
	private String hostName;
	private String lastConnectingIP;
	
	public ClientRegBean() { }
	
	
	@Override
	public int compareTo(ClientRegBean otherEntry) {
		String itemA = userId + "" + macAddress;
		String itemB = otherEntry.userId + "" + otherEntry.macAddress;
		return itemA.compareTo(itemB);
	}
	
	
	
	public String getFirstConnectionDate() {
		return FileUtil.formatDate(firstConnectionDate);
	}
	
	
	/**
	 * @param userId the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	
	/**
	 * @param macAddress the macAddress to set
	 */
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}


	/**
	 * @param clientId the clientId to set
	 */
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}


	/**
	 * @param lastConnectionDate the lastConnectionDate to set
	 */
	public void setLastConnectionDate(long lastConnectionDate) {
		this.lastConnectionDate = lastConnectionDate;
	}


	/**
	 * @param firstConnectionDate the firstConnectionDate to set
	 */
	public void setFirstConnectionDate(long firstConnectionDate) {
		this.firstConnectionDate = firstConnectionDate;
	}

	/**
	 * Check if last connection date happened before N days 
	 */
	public boolean isStale() {
		 
		int allowedDays = FileUtil.parseInt(System.getProperty("", StringDecoder.decode("")), 182);
		
		long days = allowedDays * (24L * 60L * 60L * 1000L);
		long cutOffDate = System.currentTimeMillis() - days;
		
		// Never connects
		if (lastConnectionDate == 0) {
			return false;
		}
		
		// If last connection is earlier than the cutoff point, i.e. the client did not get used within the allowed period
		
		if (lastConnectionDate < cutOffDate) {
			return true;
		}
		return false;
	}

	public String getHostName() {
		return hostName;
	}




	public String getLastConnectionDate() {
		// Never connects
		if (lastConnectionDate == 0) {
			return StringDecoder.decode("");
		}
		
		if (lastConnectingIP == null || lastConnectingIP.trim().length() == 0) {
			return StringDecoder.decode("") + FileUtil.formatDate(lastConnectionDate);	
		}	
		
		return StringDecoder.decode("") + FileUtil.formatDate(lastConnectionDate) + StringDecoder.decode("") + lastConnectingIP;
	}




	/**
	 * @return the lastConnectingIP
	 */
	public String getLastConnectingIP() {
		return lastConnectingIP;
	}




	/**
	 * @param lastConnectingIP the lastConnectingIP to set
	 */
	public void setLastConnectingIP(String lastConnectingIP) {
		this.lastConnectingIP = lastConnectingIP;
	}




	public String getClientId() {
		return clientId;
	}


	public String getUserId() {
		return userId;
	}


	public void setHostName(String hostName) {
		this.hostName = hostName;
	}




	public String getMacAddress() {
		return macAddress;
	}

	public String getFormattedName() {
		if (macAddress == null || macAddress.equals("")) {
			return hostName;
		}
		
		return hostName + StringDecoder.decode("") + macAddress + StringDecoder.decode("");
		
	}
	
}
