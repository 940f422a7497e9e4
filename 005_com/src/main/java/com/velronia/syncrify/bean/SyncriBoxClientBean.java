/*
 * Describes one client seen for a user: its client id, its IP address and its last access time in
 * milliseconds, which is shown through CommonUtil.formatDateTime. Instances sort by uid, then
 * client id.
 */
package com.velronia.syncrify.bean;

import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

public class SyncriBoxClientBean implements Comparable<SyncriBoxClientBean> {
	private String uid;
	private String clientId;
	private String ipAddress;
	private long lastAccessedOn;

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getUid() {
		return uid;
	}

	public long getLastAccessedOn() {
		return lastAccessedOn;
	}

	public String getClientId() {
		return clientId;
	}

	/**
	 * Joins uid and client id with the same decoded separator on both sides, so ordering follows
	 * the combined string rather than comparing the two fields separately.
	 */
	@Override
	public int compareTo(SyncriBoxClientBean o) {
		return (uid + StringDecoder.xorDecode("") + clientId).compareTo(o.uid + StringDecoder.xorDecode("") + o.clientId );
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLastAccessedOnAsStr() {
		return CommonUtil.formatDateTime( lastAccessedOn );
	}

	public void setLastAccessedOn(long lastAccessedOn) {
		this.lastAccessedOn = lastAccessedOn;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

}
