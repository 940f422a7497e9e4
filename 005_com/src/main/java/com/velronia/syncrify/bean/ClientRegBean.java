/*
 * Holds one client registration record (user, MAC address, client id, host and connection
 * timestamps) and turns it into display strings and a staleness flag. Timestamps stay as epoch
 * milliseconds and are formatted only when read.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

public class ClientRegBean implements Comparable<ClientRegBean> {
	private String userId;
	private String macAddress;
	private String clientId;
	private String hostName;
	private long firstConnectionDate;
	private long lastConnectionDate;
	private String lastConnectingIP;

	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	/**
	 * Builds one key per bean from userId, a fixed separator and macAddress, then compares the
	 * keys as strings, so ordering is by user first. A null field is appended as the text "null"
	 * and does not throw.
	 */
	@Override
	public int compareTo(ClientRegBean another) {
		StringBuffer buff1 = new StringBuffer();
		buff1.append(this.userId);
		buff1.append("");
		buff1.append(this.macAddress);

		StringBuffer buff2 = new StringBuffer();
		buff2.append(another.userId);
		buff2.append("");
		buff2.append(another.macAddress);
		
		return buff1.toString().compareTo(buff2.toString());
	}
	public String getLastConnectingIP() {
		return lastConnectingIP;
	}
	
	public boolean isStale() {
		// Stale threshold in days comes from a system property, with 182 passed to
		// parseIntOrDefault as the fallback.
		int staleDays = CommonUtil.parseIntOrDefault(System.getProperty("", StringDecoder.xorDecode("")), 182);
		// Cutoff instant; 1000L keeps the product in long arithmetic, e.g. 182 days subtracts
		// 15,724,800,000 ms.
		long age = (System.currentTimeMillis() - 1000L * 60 * 60 * 24 * staleDays);
		
		// Zero means no connection was ever recorded, and that is never reported as stale.
		if ( lastConnectionDate == 0) {
			return false;
		}
		
		// A connection exactly at the cutoff still counts as fresh.
		if ( lastConnectionDate >= age ) {
			return false; 
		} else {
			return true;
		}		
	}
	public String getMacAddress() {
		return macAddress;
	}
	public String getUserId() {
		return userId;
	}
	/**
	 * With no recorded connection a decoded placeholder is returned; otherwise the formatted date,
	 * with the IP appended only when it is non-blank.
	 */
	public String getLastConnectionDate() {
		if ( lastConnectionDate == 0) {
			return StringDecoder.xorDecode("");
		}
		
		if ( lastConnectingIP == null || lastConnectingIP.trim().length() == 0) {
			StringBuffer buff = new StringBuffer();
			buff.append(StringDecoder.xorDecode(""));
			buff.append(CommonUtil.formatDate(lastConnectionDate));
			return buff.toString();
		} else {
			StringBuffer buff = new StringBuffer();
			buff.append(StringDecoder.xorDecode(""));
			buff.append(CommonUtil.formatDate(lastConnectionDate));
			buff.append(StringDecoder.xorDecode(""));
			buff.append(lastConnectingIP);
			return buff.toString();
		}		
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getFirstConnectionDate() {
		return CommonUtil.formatDate(firstConnectionDate);
	}
	public void setLastConnectionDate(long lastConnectionDate) {
		this.lastConnectionDate = lastConnectionDate;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public void setLastConnectingIP(String lastConnectingIP) {
		this.lastConnectingIP = lastConnectingIP;		
	}
	public String getHostName() {
		return hostName;
	}
	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}
	/**
	 * Falls back to the bare host name when no MAC is known; otherwise the MAC follows the host
	 * between two decoded delimiters.
	 */
	public String getFormattedName() {
		if ( macAddress == null || macAddress.equals("")) {
			return hostName;
		}
		StringBuffer buff = new StringBuffer();
		buff.append(hostName);
		buff.append(StringDecoder.xorDecode(""));
		buff.append(macAddress);
		buff.append(StringDecoder.xorDecode(""));
		return buff.toString();
	}
	public void setFirstConnectionDate(long firstConnectionDate) {
		this.firstConnectionDate = firstConnectionDate;
	}
}
