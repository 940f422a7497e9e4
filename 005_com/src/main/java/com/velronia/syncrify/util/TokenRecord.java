/*
 * Holds one token's owner, client IP and three timestamps, and turns them into a single
 * pipe-delimited line and back. serialize writes uid, lastAccess, createdAt, expiresAt and
 * ipAddress in that order, which is the order parse reads them back.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.TokenHolder;

public class TokenRecord {
	private static final String DELIMITER = "|";
	
	private long lastAccess;
	private long createdAt;
	private long expiresAt;
	private String uid;
	private String ipAddress;
	
	public String getIpAddress() {
		return ipAddress;
	}
	public long getLastAccess() {
		return lastAccess;
	}
	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}
	public long getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	public long getExpiresAt() {
		return expiresAt;
	}
	public void setExpiresAt(long expiresAt) {
		this.expiresAt = expiresAt;
	}

	public String serialize() {
		return uid + DELIMITER + lastAccess + DELIMITER + createdAt + DELIMITER + expiresAt + DELIMITER + ipAddress;
	}
	/**
	 * Returns false unless the input yields exactly five tokens and tokens 1 to 3 parse as longs.
	 * Fields assigned before a failing parse keep their new values.
	 */
	public boolean parse(String inp) {
		TokenHolder f = new TokenHolder(inp, DELIMITER);
		int cnt = f.getTokenCount();
		if ( cnt != 5) {
			return false;
		}
		try {
			uid = f.getTokenAt(0);
			lastAccess = Long.parseLong(f.getTokenAt(1));
			createdAt = Long.parseLong(f.getTokenAt(2));
			expiresAt = Long.parseLong(f.getTokenAt(3));
			ipAddress = f.getTokenAt(4);
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
