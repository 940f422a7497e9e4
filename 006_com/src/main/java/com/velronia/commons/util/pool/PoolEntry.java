/*
 * Wraps one pooled object with its idle flag and a timestamp that orders entries oldest first.
 */
package com.velronia.commons.util.pool;

public class PoolEntry implements Comparable<PoolEntry>{
	public Object payload;
	public boolean idle;
	public long timestamp;
	
	@Override
	public int compareTo(PoolEntry o) {
		return (int) (this.timestamp - o.timestamp);
	}
	
	public void setPayload(Object payload) {
		this.payload = payload;
		timestamp = System.currentTimeMillis();
	}
}
