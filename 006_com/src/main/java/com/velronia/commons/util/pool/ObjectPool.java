package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class ObjectPool {

	// How many times we retry
	private static final int MAX_RETRIES = 2;
	private static final int WAIT_MILLIS = 1000;
	private Vector<PoolEntry> entries;
	private int roundRobinIndex;
	protected int maxSize;
	protected int minSize;
	protected int growStep;
	
	public int size() {
		return entries.size();
	}

	public int getMaxSize() {
		return maxSize;
	}

	public ObjectPool(int minSize, int maxSize, int growStep) {
		this.minSize = Math.max(1, minSize);
		this.maxSize = Math.max(minSize, maxSize);
		this.growStep = Math.min(maxSize - minSize, growStep);
		
		// Create some initial entries
		entries = new Vector<PoolEntry> (maxSize, growStep);
		for (int i=0;i<minSize;i++) {
			PoolEntry entry = new PoolEntry();
			entry.idle = true;
			entry.payload = createResource();
			entries.add(entry);
		}
	}

	// Callback to the client's code to create an entry
	public abstract Object createResource();

	/**
	 * Put the object back into the pool
	 * 
	 * @param obj the pooled object to return
	 */
	public synchronized void release(Object obj) throws ArrayStoreException {
		boolean found = false;
		for (int i = 0; i < entries.size(); i++) {
			PoolEntry entry = (PoolEntry) entries.get(i);
			if (entry.payload == obj) {
				found = true;
				entry.idle = true;
				entry.timestamp = System.currentTimeMillis();
				break;
			}
		}
		if (!found) {
			throw new ArrayStoreException(StringDecoder.decode(""));
		}
	}

	/**
	 * Seek and return a non-busy object
	 * 
	 * @return an idle object, or null if none became available
	 */
	public synchronized Object borrow() {
		Object found = null;
		for (int retry = 0; ((found == null) && (retry < MAX_RETRIES)); retry++) {
			int size = entries.size();
			
			if (roundRobinIndex >= size) {
				roundRobinIndex = 0;
			}
			
			// Scan from the round-robin position
			
			for (int i = roundRobinIndex; i < size; i++) {
				PoolEntry entry = (PoolEntry) entries.get(i);
				if (entry.idle) {
					found = entry.payload;
					roundRobinIndex = i + 1;
					if (roundRobinIndex == maxSize) {
						roundRobinIndex = 0;
					}
					entry.idle = false;
					entry.timestamp = System.currentTimeMillis();
					break;
				}
			}
			
			if (found != null) {
				// We found an idle one
				return (found);
			}
			
			
			LoggingFW.log(10000, this, StringDecoder.decode("") + entries.size());
			
			// All entries are borrowed. On the first pass, create more
			if ((retry < 1) && (entries.size() < maxSize)) {
				
				size = entries.size();
				int num2Add = Math.min(growStep, maxSize - size);
				for (int i = 0; i < num2Add; i++) {
					PoolEntry entry = new PoolEntry();
					entry.idle = true;
					entry.payload = createResource();
					entry.timestamp = System.currentTimeMillis();
					entries.add(entry);
				}
				entries.get(size).idle = false;
				// Now borrow the first of the new entries
				return (entries.get(size).payload);
			}

			// Wait a moment before the next pass
			if ((found == null) && (retry < MAX_RETRIES)) {
				try {
					wait(WAIT_MILLIS);
				} catch (InterruptedException ie) {
					// Nothing to do. Try again!
				}
			}
		}
		return (found);
	}

	/**
	 * @param expiredWindowMillis
	 *            Age after which a borrowed entry counts as expired
	 * @return List of expired items
	 */
	public List<PoolEntry> listExpired(long expiredWindowMillis) {
		List<PoolEntry> ret = new ArrayList<PoolEntry>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			PoolEntry e = entries.get(i);

			if (e.idle) {
				continue;
			}

			if ((e.timestamp+expiredWindowMillis) < System.currentTimeMillis()) {
				ret.add(e);
			}
		}
		return ret;
	}

	public int countIdle() {
		int idles = 0;
		for (int i = 0; i < entries.size(); i++) {
			PoolEntry entry = (PoolEntry) entries.get(i);
			if (entry.idle) {
				idles++;
			}
		}
		return idles;
	}
}
