/*
 * Mutable record of one session's latest activity (user, event, data, IP address, time). Instances
 * sort most recent first, and the time elapsed since the last activity can be rendered as text.
 */
package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtils;

import unnamed.StringDecoder;

public class ActivityHolder implements Comparable<ActivityHolder> {

	private String sessionId, event, userId, data, ipAddress;
	private long lastActivityAt;

	public void setUserId ( String str ) { userId = str; }
	public String getUserId() { return userId; }

	public void setLastActivityAt ( long ts ) { lastActivityAt = ts; }
	public long getLastActivityAt() { return lastActivityAt; }
	/**
	 * Elapsed time is measured against the clock at call time, so the text changes between calls;
	 * an activity 90000 ms ago passes 90000 to formatElapsedTime.
	 */
	public String getLastActivityString() { return FileUtils.formatElapsedTime ( System.currentTimeMillis() - lastActivityAt ) + StringDecoder.decode(""); }

	public void setData ( String str ) { data = str; }
	public String getData() { return data; }

	public void setIpAddress ( String str ) { ipAddress = str; }
	public String getIpAddress() { return ipAddress; }

	public void setSessionId ( String str ) { sessionId = str; }
	public String getSessionId() { return sessionId; }

	public void setEvent ( String str ) { event = str; }
	public String getEvent() { return event; }


	/**
	 * Compares explicitly rather than subtracting, so large long differences cannot overflow the
	 * int result.
	 */
	@Override public int compareTo ( ActivityHolder o ) {
		if ( lastActivityAt > o.lastActivityAt ) { return -1; }
		else if ( lastActivityAt < o.lastActivityAt ) { return 1; }
		else { return 0; }
	}


}
