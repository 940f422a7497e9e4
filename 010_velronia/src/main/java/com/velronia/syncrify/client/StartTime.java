/*
 * Captures a millisecond timestamp when the class is initialized and exposes it through a lazily
 * created single instance.
 */
package com.velronia.syncrify.client;

public class StartTime {

	private static long startTime = System.currentTimeMillis();
	private static StartTime instance = null;
	
	private StartTime(){}
	public static StartTime getInstance() {
		if( instance == null)
			instance = new StartTime();
		return instance;
	}
	public long getStartTime() {
		return startTime;
	}
	
}
