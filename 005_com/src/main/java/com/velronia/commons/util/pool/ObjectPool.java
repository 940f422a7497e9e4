/*
 * Pools objects made by the subclass's createObject, each wrapped in a PoolEntry with an
 * availability flag and a last-use time. borrow hands out a free entry, grows the pool by one
 * batch when none is free, or waits and may return null. release marks the object's entry free
 * again. getIdleEntries lets callers find objects that have been checked out too long.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class ObjectPool {

	private Vector<PoolEntry> entries;
	protected int minSize;
	protected int maxSize;
	
	protected int batchSize;
	private int cursor;
	private static final int MAX_RETRIES = 2;
	private static final int WAIT_MILLIS = 1000;
	public abstract Object createObject();

	/**
	 * Sizes are clamped: (2, 5, 4) gives minSize 2, maxSize 5 and batchSize 3. createObject runs
	 * inside this constructor, before a subclass's own fields and constructor body are set up.
	 */
	public ObjectPool(int minSize, int maxSize, int batchSize) {

		this.minSize = Math.max(1, minSize);
		this.maxSize = Math.max(minSize, maxSize);
		this.batchSize = Math.min(maxSize - minSize, batchSize);
		this.entries = new Vector<PoolEntry>(maxSize, batchSize);

		for(int i=0; i<minSize; i++) {

			PoolEntry entry = new PoolEntry();
			entry.available = true;
			entry.value = createObject();
			this.entries.add(entry);
		}
	}

	public int getMaxSize() {
		return this.maxSize;
	}

	/**
	 * Callers must handle null. With no free entry and the pool at maxSize, it scans three times
	 * with two waits of WAIT_MILLIS between them, then gives up. wait releases the monitor, so
	 * release can run in the meantime.
	 */
	public synchronized Object borrow() {

		Object obj = null;
		int attempts = 0;
		
		while(true) {

			int size = entries.size();
			if (cursor >= size) {
				cursor = 0;
			}
			
			for(int i=cursor; i<size; i++) {						// Will not execute if size becomes zero while waiting
				
				PoolEntry entry = entries.get(i);

				if (entry.available) {
					obj = entry.value;
					entry.available = false;
					entry.lastUsed = System.currentTimeMillis();

					cursor = i+1 == maxSize ? 0 : i+1;
					break;
				}
			}

			if (obj != null) {

				break;
			}

			LoggingFW.log(10000, this, unnamed.F.c("") + entries.size());

			// The pool is only expanded before the first wait
			if (attempts < 1 && entries.size() < maxSize) {

				int oldSize = entries.size();
				int newSize = Math.min(batchSize, maxSize - oldSize);

				for(int i=0; i<newSize; i++) {

					PoolEntry entry = new PoolEntry();

					entry.available = true;

					entry.value = createObject();

					entry.lastUsed = System.currentTimeMillis();

					entries.add(entry);
				}

				// The first new entry is handed out directly, and the rest of the batch stays
				// available.
				obj = entries.get(oldSize).value;
				entries.get(oldSize).available = false;
				break;

			}

			if (obj == null && attempts < MAX_RETRIES) {

				attempts++;
				try {

					wait(WAIT_MILLIS);
				} catch(InterruptedException e) {

				}
			}

			if (obj != null || attempts >= MAX_RETRIES) {
				break;
			}
		}

		return obj;
	}

	
	public int countAvailable() {
		
		int result = 0;
		for(int i=0; i<entries.size(); i++) {

			if (entries.get(i).available == true) {

				result++;
			}
		}
		return result;
	}

	public int size() {
		
		return entries.size();
	}
	
	public synchronized void release(Object obj) throws ArrayStoreException {

		boolean found = false;

		for(int i=0; i<entries.size(); i++) {

			PoolEntry entry = entries.get(i);

			// Matching is by identity, not equals; an object that did not come from this pool
			// raises ArrayStoreException.
			if (entry.value == obj) {

				entry.available = true;
				entry.lastUsed = System.currentTimeMillis();
				found = true;
				break;
			}
		}

		if (!found) {
			throw new ArrayStoreException(unnamed.F.c(""));
		}

	}
	
	/**
	 * Returns a list of entries that are checked out and were last used more than idleMillis ago
	 * @param idleMillis	time in milliseconds
	 * @return				matching entries
	 */
	public List<PoolEntry> getIdleEntries(long idleMillis) {
		
		List<PoolEntry> idleEntries = new ArrayList<PoolEntry>(entries.size());
		
		for(int i=0; i<entries.size(); i++) {
			
			PoolEntry entry = entries.get(i);
			
			// With lastUsed 1000, idleMillis 500 and the clock at 1600, the entry is included. The
			// returned list holds the pool's own entries.
			if (!entry.available && entry.lastUsed + idleMillis < System.currentTimeMillis()) {
				
				idleEntries.add(entry);
			}
		}
		
		return idleEntries;
	}

}
