/*
 * One lap whose start is passed in and whose end is taken at construction, ordered so that longer
 * durations come first.
 */
package com.velronia.commons.util;

import unnamed.StringDecoder;

class TimingEntry implements Comparable<TimingEntry>{

	long startTime;
	long endTime;
	String label;
	final PerformanceTracker tracker;
	
	TimingEntry(final PerformanceTracker tracker__,final long start,final String label__) {
		
		tracker = tracker__;
		label = label__;
		endTime = System.currentTimeMillis();
		startTime = start;
	}
	long duration() {
		return endTime - startTime;
	}
	
	@Override
	public int compareTo(final TimingEntry e){
		// The operands are reversed to sort in descending order, so a 250 ms lap sorts before a 50
		// ms one.
		return Long.compare(e.duration(), duration());
	}
	@Override
	public String toString() {
		
		// The duration is padded to width 6 before the label.
		return new StringBuilder(StringDecoder.decode("")).
				append(TGlob.padStringR(""+duration(), 6, ' '))
			.append(StringDecoder.decode("")).append(label).toString();
	}
}
