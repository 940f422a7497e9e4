package com.velronia.commons.util;

import unnamed.StringDecoder;

/**
 * Entries in PerformanceTracker. An entry is a label describing an event/process and time it took.
 *
 */
/*package*/ class TrackerEntry implements Comparable<TrackerEntry> {

	TrackerEntry(PerformanceTracker performanceTracker,long lastTime, String string) {
		tracker = performanceTracker;
		this.label = string;
		
		this.endTime = System.currentTimeMillis();
		this.startTime = lastTime;
	}

	final PerformanceTracker tracker;
	
	long startTime;
	long endTime;
	String label;
	
	long getElapsed() {
		return endTime - startTime;
	}
	
	@Override
	public int compareTo(TrackerEntry e) {
		return Long.compare(e.getElapsed(), getElapsed());
	}
	
	@Override
	public String toString() {    	 
    	return StringDecoder.decode("") + FileUtil.pad(getElapsed() + "", 6, ' ') + StringDecoder.decode("")+ label;
	}
}
