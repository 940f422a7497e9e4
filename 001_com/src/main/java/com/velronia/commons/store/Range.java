package com.velronia.commons.store;

/**
 * Holds the min and max record offsets
 */
public class Range{
	private long min;
	private long max;
	
	public long getMax() {
		return max;
	}
	public long getMin() {
		return min;
	}
	public void setMin(long min) {
		this.min = min;
	}
	public void setMax(long max) {
		this.max = max;
	}	
}
