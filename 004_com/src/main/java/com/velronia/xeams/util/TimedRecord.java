/*
 * Holds a key and label with creation and last-touched times. A record counts as expired once its
 * last touch is older than a number of minutes read from a system property when the class loads.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

class TimedRecord {

	private long createdAt;
	private long lastTouched;
	private String key;
	private String label;
	/**
	 * Read once per JVM; Integer.parseInt throws NumberFormatException if the value is not an
	 * integer.
	 */
	public static final int expiryMinutes = Integer.parseInt(System.getProperty(unnamed.h.k(""), unnamed.h.k("")));

	public boolean isExpired() {

		// With expiryMinutes 30, the boundary is now minus 1,800,000 ms, and a record last touched
		// before then is expired.
		long boundary = System.currentTimeMillis() - 60000L*expiryMinutes;
		if (this.lastTouched < boundary) {
			return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(unnamed.h.k("")).append(TGlob.formatDate(this.createdAt));
		sb.append(unnamed.h.k("")).append(TGlob.formatDate(this.lastTouched));
		sb.append(unnamed.h.k("")).append(this.key);
		sb.append(unnamed.h.k("")).append(this.label);
		return sb.toString();
	}

	
	public TimedRecord(String key, String label) {
		
		this.setKey(key);
		this.setLabel(label);
		this.createdAt = System.currentTimeMillis();
		// Starting lastTouched at createdAt makes a new record expire expiryMinutes after creation
		// unless setLastTouched moves it.
		this.setLastTouched(this.createdAt);
	}
	public long getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}


	public long getLastTouched() {
		return lastTouched;
	}
	public void setLastTouched(long lastTouched) {
		this.lastTouched = lastTouched;
	}


	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}


	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
}
