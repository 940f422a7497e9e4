/*
 * Holds a value with the millisecond time it was last set through setValue, so entries can be
 * ordered by insertion time.
 */
package com.velronia.commons.util.g;

public class TimestampedEntry implements Comparable<TimestampedEntry> {
	public boolean marked;
	public Object value;
	public long timestamp; // Time at which this value was inserted
	
	public int compareTo(TimestampedEntry t) {
		// Subtracts the timestamps and casts to int, so an entry set earlier compares as smaller
		// and sorts first.
		return (int) ( this.timestamp - t.timestamp);
	}
	
	public void setValue(Object newObject) {
		this.value = newObject;
		this.timestamp = System.currentTimeMillis();
	}
}
