/*
 * Counts accesses for one key, an IP address or a session ID, and keeps creation and last-access
 * times in epoch milliseconds; toRow formats these as the key, two times and the count.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.CommonUtil;

class RequestEntry {
	long createdAt;
	long lastAccess;
	int count;
	String key;
	@Override
	public String toString() {
		return this.key;
	}
	public String[] toRow() {
		String[] rval = new String[]{ key, CommonUtil.formatTime( this.createdAt), 
				CommonUtil.formatTime( this.lastAccess), "" + this.count};
		return rval;
	}
	RequestEntry( String ipAddress ) {
		this.key = ipAddress;
		createdAt = System.currentTimeMillis();
		lastAccess = System.currentTimeMillis();
		count = 0;
	}
}
