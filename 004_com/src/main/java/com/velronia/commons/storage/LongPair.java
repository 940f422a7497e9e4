/*
 * Holds two long values, each set and read on its own through plain getters and setters.
 */
package com.velronia.commons.storage;

public class LongPair {
	private long first;
	private long second;
	
	public long getSecond() {
		return second;
	}
	public void setFirst(final long l) {
		first = l;
	}
	public long getFirst() {
		return first;
	}
	public void setSecond(final long l) {
		second = l;
	}

}
