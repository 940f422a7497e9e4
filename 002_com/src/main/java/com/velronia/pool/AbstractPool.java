package com.velronia.pool;

import com.velronia.commons.util.logging.LoggingFW;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A pool of things
 */
public abstract class AbstractPool {

	private Vector<PooledItem> items;

	private int cursor;

	/** Maximum number of items in this pool */
	protected int maxSize;

	/** Minimum number of items in this set */
	protected int minSize;

	/** Number of items to grow the pool by */
	protected int growBy;

	/** The retry count */
	private static final int MAX_RETRIES = 2;

	/** Maximum wait time in milliseconds */
	private static final int MAX_WAIT_MILLIS = 1000;

	/**
	 *  Creates a thing that must be pooled. Subclasses must override and return the instantiated object
	 * @return the instance
	 */
	public abstract Object createItem();

	/**
	 * Instances this class
	 *
	 * @param minSize The initial number of items
	 * @param maxSize The maximum number of items
	 * @param growBy  The number of items to add when the pool grows
	 */
	public AbstractPool (int minSize, int maxSize, int growBy) {
		this.minSize = Math.max(1, minSize);
		this.maxSize = Math.max(minSize, maxSize);
		this.growBy = Math.min(maxSize - minSize, growBy);

		// Create the pool
		items = new Vector<PooledItem>(maxSize, growBy);
		PooledItem item;
		for (int i=0; i<minSize; i++) {
			item = new PooledItem();
			item.free = true;
			item.item = createItem();
			items.add(item);
		}
	}

	/**
	 * Mark this thread as available in the pool
	 *
	 * @param item A worker thread that is ready to go back to the pool
	 */
	public synchronized void release(Object item) throws ArrayStoreException {

		// Make it available in the pool - this thread is ready for the next round
		boolean found = false;
		PooledItem st;
		int i=0;
		while (i<items.size()) {
			st = (PooledItem) items.get(i);
			if (st.item == item) {
				found = true;
				st.free = true;
				st.timestamp = System.currentTimeMillis();
				break;
			}
			i++;
		}

		// Hopeless situation - we should never get here
		if (!found) throw new ArrayStoreException(unnamed.b.g(""));
	}

	/**
	 * Get a worker thread from the pool
	 * @return A worker thread or null if none is available
	 */
	public synchronized Object acquire() {

		PooledItem item;
		Object candidate = null;
		int retry = 0;

		do {

			if (cursor >= items.size()) cursor = 0;
			int j, size = items.size();

			// An index is used instead of an iterator so that a change in the
			// size of the list does not raise ConcurrentModificationException.
			// Scan the pool from the last leg
			for (j=cursor; j<size; j++) {
				item = (PooledItem) items.get(j);
				if (item.free) {
					candidate = item.item;
					cursor = j + 1;
					if (cursor == maxSize) cursor = 0;
					item.free = false;
					item.timestamp = System.currentTimeMillis();
					break;
				}
			}

			// If found, we are better off letting it go at this time
			if (candidate != null) return candidate;

			// Apparently no more worker threads are available in the pool.
			// Grow the pool on the first pass
			LoggingFW.log(10000, this, unnamed.b.g("") + items.size());
			if (retry < 1 && items.size() < maxSize) {
				int startIndx = items.size();
				int nbrToCreate = Math.min(growBy, maxSize - startIndx);
				for (j=0; j<nbrToCreate; j++) {
					item = new PooledItem();
					item.free = true;
					item.item = createItem();
					item.timestamp = System.currentTimeMillis();
					items.add(item);
				}

				candidate = items.get(startIndx).item;
				// force it to be busy
				items.get(startIndx).free = false;
				return candidate;
			}

			// Otherwise wait a while and scan again
			if (candidate == null && retry < MAX_RETRIES) {
				retry++;
				try {
					wait(MAX_WAIT_MILLIS);
				} catch (InterruptedException ex) { /* Ignore this exception */ }
			}

		} while (candidate == null && retry < MAX_RETRIES);
		// The loop will (breakout and) end if we don't have any luck

		return candidate;
	}

	/**
	 * @return counts the number of free threads in this pool
	 */
	public int countFree()
	{
		int count = 0;
		for (int i=0; i<items.size(); i++)
		{
			if (((PooledItem) items.get(i)).free) count++;
		}
		return count;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return items.size();
	}

	/**
	 * @return the max size
	 */
	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Find all items that are in use and have not been returned within the given time.
	 * @param maxIdleMillis  Maximum number of milliseconds
	 */
	public List<PooledItem> findExpired(long maxIdleMillis) {
		List<PooledItem> expired = new ArrayList<PooledItem>(items.size());
		for (int i=0; i<items.size(); i++) {
			PooledItem si = (PooledItem) items.get(i);
			if (!si.free) { // i.e. it hasn't been returned to the pool
				if (si.timestamp + maxIdleMillis < System.currentTimeMillis()) {
					expired.add(si);
				}
			}
		}
		return expired;
	}

}
