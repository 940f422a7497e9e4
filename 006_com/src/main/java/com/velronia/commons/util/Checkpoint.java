/*
 * Holds one timed interval for a PerformanceTracker: the start time is passed in, the stop time is
 * read when the object is built, and compareTo orders checkpoints by the difference.
 */
package com.velronia.commons.util;

import unnamed.StringDecoder;

class Checkpoint implements Comparable<Checkpoint>{
	final PerformanceTracker tracker;
	String label;
	long startMillis;
	long stopMillis;
	long elapsedMillis(){ return stopMillis - startMillis; }
	
	Checkpoint(PerformanceTracker tracker, long startMillis, String label){
		this.tracker = tracker;
		this.label = label;
		stopMillis = System.currentTimeMillis();
		this.startMillis = startMillis;		
	}

	// Longest elapsed time first.
	@Override
	public int compareTo(Checkpoint other)
    {  
       // Swapping the arguments gives the descending order: 1500 ms against 500 ms returns a
       // negative value, so the 1500 ms checkpoint sorts first.
       return Long.compare(other.elapsedMillis(), elapsedMillis());
    }
	
	@Override
	public String toString(){
		return StringDecoder.decode("") + IoUtil.pad(elapsedMillis() + "", 6, ' ') + StringDecoder.decode("") + label;
	}	
}
