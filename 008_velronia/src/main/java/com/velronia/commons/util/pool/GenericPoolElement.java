/*
 * Wraps one pooled object with an availability flag and the time it was set, ordering elements by
 * that time.
 */
package com.velronia.commons.util.pool;

public class GenericPoolElement implements Comparable{
	
	public boolean available;
	public long startedAt;
	public Object theObject;
	
	
	public int compareTo(Object other) {
		if (other instanceof GenericPoolElement) {
			// An element set earlier sorts first, since its smaller timestamp gives a negative
			// difference.
			return (int)(startedAt - ((GenericPoolElement)other).startedAt);
		}
		return 0;
	}
	
	public void setObject(Object o) {
		theObject = o;
		// Storing an object restarts its age for ordering.
		startedAt = System.currentTimeMillis();
	}
}
