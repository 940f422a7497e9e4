/*
 * Pool slot pairing a resource with its availability flag and last-use time; sorting orders by
 * lastUsed, oldest first.
 */
package com.velronia.commons.util.pool;

public class PooledItem implements Comparable<PooledItem> {
	public Object resource;
	public boolean available;
	public long lastUsed; // Epoch time
	public void assign(Object obj) {
		resource = obj;
		lastUsed = System.currentTimeMillis();
	}
	@Override
	public int compareTo(PooledItem otherItem) {
		// Compares by last used time
		return (int)(this.lastUsed - otherItem.lastUsed);
	}
}
