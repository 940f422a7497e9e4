package com.velronia.syncrify.client;

/**
 * Singleton that records when it was created and when it was last touched.
 */
public class ActivityTimer {
	/**
	 * The time value (in millis since Jan 1, 1970) of the last call to touch(), or of creation.
	 */
	private long lastActivity;
	private long startTime = System.currentTimeMillis();

	private static ActivityTimer instance = null;
	
	// ----------------------------------------
	// getter for lastActivity
	// ----------------------------------------
	public long getLastActivity() {
		return lastActivity;
	}

	// --------------------------------------------------
	// getInstance - Singleton
	// --------------------------------------------------
	public static ActivityTimer getInstance() {
		if (instance == null) {
			instance = new ActivityTimer();
		}
		return instance;
	}

	/**
	 * Disallow public instantiation outside this class.
	 */
	private ActivityTimer() {
		lastActivity = System.currentTimeMillis();
	}

	// ------------------------------------------------
	// touch
	// ------------------------------------------------
	/**
	 * Set the time to the current time.
	 */
	public synchronized void touch() {
		lastActivity = System.currentTimeMillis();
	}

	public long getStartTime() {
		return this.startTime;
	}
}
