package com.velronia.syncrify.bean;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

/**
 * Describes one client seen for a user: its uid, client id, IP address and last-access time in
 * milliseconds, which getLastAccessedOnAsStr formats for display.
 */
public class SyncriBoxClientBean implements Comparable<SyncriBoxClientBean> {
	
	private String uid;
	private String clientId;
	private long lastAccessedOn;
	private String ipAddress;
	
	public String getIpAddress() {
		return ipAddress;
	}

	public void setLastAccessedOn( long lastAccessedOn ) {
		this.lastAccessedOn = lastAccessedOn;
	}

	public void setIpAddress( String ipAddress ) {
		this.ipAddress = ipAddress;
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

	@Override
	public int compareTo( SyncriBoxClientBean scb ) {
		// Orders by the text of uid, then a separator returned by StringDecoder, then clientId,
		// compared character by character. Client ids therefore sort as strings, and a null field
		// takes part as "null".
		String k1 = uid + StringDecoder.decode( "" ) + clientId;
		String k2 = scb.uid + StringDecoder.decode( "" ) + scb.clientId;
		return k1.compareTo( k2 );
	}

	public void setUid( String uid ) {
		this.uid = uid;
	}

	public String getLastAccessedOnAsStr() {
		return FileUtil.formatDateTime( this.lastAccessedOn ); 
	}

	public void setClientId( String clientId ) {
		this.clientId = clientId;
	}

}
