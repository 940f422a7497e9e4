/*
 * Holds one pooled object with its idle flag and last-use time. Sorting entries puts the oldest
 * use first.
 */
package com.velronia.commons.util.m;

public class PoolEntry implements Comparable<PoolEntry> {

	public Object resource;
	public boolean idle;
	public long lastUsed;

	public void setResource(Object resource) {
		this.resource = resource;
		lastUsed = System.currentTimeMillis();
	}

	@Override
	public int compareTo(PoolEntry o) {
		return (int) (this.lastUsed - o.lastUsed);
	}

}
