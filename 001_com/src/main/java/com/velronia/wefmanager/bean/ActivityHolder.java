package com.velronia.wefmanager.bean;

import com.velronia.commons.util.FileUtil;

import unnamed.StringDecoder;

public class ActivityHolder implements Comparable<ActivityHolder> {
	private String data;
	private String event;
	private String sessionId;
	private String userId;
	private long lastActivityAt;
	private String ipAddress;
	
	/** Sets the sessionId.
	 * @param pSessionId The sessionId to set.
	 */
	public void setSessionId(String pSessionId) {
		sessionId = pSessionId;
	}
	/** Returns the lastActivityAt.*/
	public long getLastActivityAt() {
		return lastActivityAt;
	}
	
	/**
	 * Orders the most recent activity first.
	 */
	@Override
	public int compareTo(ActivityHolder pO) {
		if ( lastActivityAt > pO.lastActivityAt ) {
			return -1;
		}
		if ( lastActivityAt < pO.lastActivityAt ) {
			return 1;
		}
		return 0;
	}
	
	/** Returns the data.*/
	public String getData() {
		return data;
	}
	
	/** Sets the lastActivityAt.
	 * @param pLastActivityAt The lastActivityAt to set.
	 */
	public void setLastActivityAt(long pLastActivityAt) {
		lastActivityAt = pLastActivityAt;
	}
	
	/** Returns the sessionId.*/
	public String getSessionId() {
		return sessionId;
	}		
	
	/** Returns the userId.*/
	public String getUserId() {
		return userId;
	}

	public String getLastActivityString(){
		long age = System.currentTimeMillis() - lastActivityAt;
		String s = FileUtil.formatDuration( age );
		return s + StringDecoder.decode("");
	}
	
	/** Sets the ipAddress.
	 * @param pIpAddress The ipAddress to set.
	 */
	public void setIpAddress(String pIpAddress) {
		ipAddress = pIpAddress;
	}
	/** Sets the event.
	 * @param pEvent The event to set.
	 */
	public void setEvent(String pEvent) {
		event = pEvent;
	}
	/** Sets the userId.
	 * @param pUserId The userId to set.
	 */
	public void setUserId(String pUserId) {
		userId = pUserId;
	}
	/** Returns the ipAddress.*/
	public String getIpAddress() {
		return ipAddress;
	}
	/** Sets the data.
	 * @param pData The data to set.
	 */
	public void setData(String pData) {
		data = pData;
	}
	/** Returns the event.*/
	public String getEvent() {
		return event;
	}	
}
