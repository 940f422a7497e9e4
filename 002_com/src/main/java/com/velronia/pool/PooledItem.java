package com.velronia.pool;

/**
 * An item held in a pool
 */
public class PooledItem implements Comparable<PooledItem> {
	public Object item;
	public boolean free;
	public long timestamp;

	@Override
	public int compareTo(PooledItem o) {
		return (int) (this.timestamp - o.timestamp);
	}

	/**
	 * Sets the pooled object and stamps the current time
	 */
	public void setItem(Object item) {
		this.item = item;
		this.timestamp = System.currentTimeMillis();
	}
}
