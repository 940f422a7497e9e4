package com.velronia.commons.util;

/**
 * This class simply stores the label, previous time and created time of a
 * checkpoint recorded by PerformanceTracker.
 */
class Checkpoint implements Comparable<Checkpoint> {
	final PerformanceTracker tracker;
	String label;
	long createdTime;
	long previousTime;

	Checkpoint(final PerformanceTracker pt, long previousTime, String label) {
		this.tracker = pt;
		this.label = label;
		this.createdTime = System.currentTimeMillis();
		this.previousTime = previousTime;
	}

	/**
	 * Orders by elapsed time, longest first
	 */
	@Override
	public int compareTo(Checkpoint other) {
		long l1 = getElapsed();
		long l2 = other.getElapsed();
		return Long.compare(l2, l1);
	}

	/**
	 * String that contains the label and elapsed time
	 */
	@Override
	public String toString() {
		return unnamed.F.c("") + CommonUtil.padLeft("" + getElapsed(), 6, ' ') + unnamed.F.c("") + label;
	}

	/**
	 * Elapsed time; difference between created time and previous time in millis
	 */
	long getElapsed() {
		return (createdTime - previousTime);
	}

}
