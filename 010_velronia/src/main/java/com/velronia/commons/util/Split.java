package com.velronia.commons.util;

import unnamed.StringDecoder;

class Split implements Comparable<Split>{
	final PerformanceTracker tracker;
	String label;
	long startTime, endTime;
	
	@Override
	public String toString() {
		return StringDecoder.decode("") + FileUtil.pad(String.valueOf(elapsed()), 6, ' ') + StringDecoder.decode("") + label;
	}
	
	/**
	 * Takes two splits and compares their elapsed time. The object with greater elapsed time will be less than the other object.
	 * i.e, the object with greater elapsed time is said to have greater priority than the other one.
	 * <p>
	 * Calling Collections.sort() on a list of Split entries will eventually place the Split with greatest elapsed time at index 0 
	 * and Split with the least elapsed time at index n-1 assuming there are n objects in the list.
	 * 
	 */
	@Override
	public int compareTo(Split other) {
		return Long.compare(other.elapsed(), this.elapsed());
	}
	
	long elapsed() {
		return endTime - startTime;	
	}

	Split (PerformanceTracker tracker, long lastMark, String label) {
		this.tracker = tracker;
		this.label = label;
		this.endTime = System.currentTimeMillis();
		this.startTime = lastMark;	
	}
}
