/*
 * Mutable pool slot holding an object, an availability flag and a last-use time; entries sort by
 * lastUsed, least recently used first.
 */
package com.velronia.commons.util.pool;

public class PoolEntry implements Comparable<PoolEntry> {

	public boolean available;
	public Object value;
	public long lastUsed;
	
	
	public void assign(Object obj) {
		
		value = obj;
		lastUsed = System.currentTimeMillis();
	}
	
	@Override
	public int compareTo(PoolEntry other) {
		return Long.compare(this.lastUsed, other.lastUsed);
	}

}
