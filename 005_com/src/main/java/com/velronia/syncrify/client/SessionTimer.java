/*
 * Process-wide singleton recording when it was created and when touch last ran; both start at the
 * creation time. Only touch is synchronized; getInstance and the getters are not.
 */
package com.velronia.syncrify.client;

public class SessionTimer {
	private static SessionTimer instance = null;
	private long lastActivityTime ;
	private long createdTime;

	public synchronized void touch(){
		// Overwrites the previous activity time with the current wall-clock time.
		lastActivityTime = System.currentTimeMillis();
	}
	public static SessionTimer getInstance() {
		if (instance == null) {
			instance = new SessionTimer();
		}
		return instance;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public long getLastActivityTime() {
		return lastActivityTime;
	}
	/*====================================================================
		Constructor	
	======================================================================*/
	
	/** Constructor
	 * 
	 */
	private SessionTimer(){
		createdTime = System.currentTimeMillis();
		lastActivityTime = System.currentTimeMillis();
	}

}
