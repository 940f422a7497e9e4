package com.velronia.cache;

import com.velronia.sradef.settings.CacheState;

/** The record kept for one key (a user): its state and the time its lock expires (0 when it holds none). */
public class CacheRecord {
	private final String key;
	private CacheState state = CacheState.NONE;
	private long expiry;

	public CacheRecord(String key) {
		this.key = key;
	}

	public CacheState getState() {
		return state;
	}

	public void setState(CacheState state) {
		this.state = state;
	}

	public long getExpiryTime() {
		return expiry;
	}

	public void setExpiry(long expiry) {
		this.expiry = expiry;
	}

	@Override
	public String toString() {
		return key + " " + state + (expiry > 0 ? " until " + expiry : "");
	}
}
