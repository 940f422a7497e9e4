package com.velronia.commons.util.m;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * This is a base object pool implementation that we can extend to support
 * threads pools, connection pools and so on.
 *
 * The ObjectPool can grow up to a maximum size. The PoolEntry class is public
 * thus this class can report back to the user all the information needed -
 * things like idle and so on.
 */
public abstract class ObjectPool {

	/**
	 * The minimum size of this pool
	 */
	protected int minSize;

	/**
	 * The upper limit of the size of this pool after expansion
	 */
	protected int maxSize;

	/**
	 * When the growth is necessary, how many objects to create in each of
	 * the growth steps.
	 */
	protected int growStep;

	/**
	 * This is the number of milliseconds to wait for a resource to become
	 * available, should all resources be in use already.
	 */
	private static final int WAIT_MILLIS = 1000;

	/**
	 * This is the number times we will attempt to get a resource from the pool
	 * before giving up.
	 */
	private static final int RETRY_LIMIT = 2;

	/*
	 * The pool data structure is a dynamic array of entries.
	 */
	private Vector<PoolEntry> entries;

	/*
	 * Marks the next available spot for a resource in the array of entries.
	 */
	private int nextIndex;

	/**
	 * Constructor for the object pool
	 *
	 * @param aMinSize
	 *            the minimum size of this pool
	 * @param aMaxSize
	 *            the maximum size of the pool
	 * @param aDesiredGrowStep
	 *            how many objects should we add when we're out of them
	 */
	public ObjectPool(int aMinSize, int aMaxSize, int aDesiredGrowStep) {
		minSize = Math.max(1, aMinSize);
		maxSize = Math.max(aMinSize, aMaxSize);
		growStep = Math.min(aMaxSize - aMinSize, aDesiredGrowStep);

		entries = new Vector<PoolEntry>(aMaxSize, aDesiredGrowStep);

		for (int i = 0; i < aMinSize; i++) {
			PoolEntry entry = new PoolEntry();
			entry.idle = true;
			entry.resource = createResource();
			entries.add(entry);
		}
	}

	/**
	 * Maximum size of this pool.
	 *
	 * @return the maximum number of objects this pool can hold.
	 */
	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * Total idle objects.
	 *
	 * @return how many objects in the object pool are currently idle.
	 */
	public int countIdle() {
		int count = 0;
		for (int i = 0; i < entries.size(); i++) {
			PoolEntry entry = entries.get(i);
			if (entry.idle) {
				count = count + 1;
			}
		}
		return count;
	}

	/**
	 * Returns the current size of the pool that varies over time as the
	 * population grows.
	 *
	 * @return the size of this pool
	 */
	public int size() {
		return entries.size();
	}

	/**
	 * This is where the rubber meets the pavement, someone is asking for a
	 * resource from the pool. If all goes well we end up finding one... or we
	 * keep trying to find one and have to give up at some point.
	 *
	 * @return the requested resource, null if nothing available
	 */
	public synchronized Object borrow() {

		Object resource = null;
		int retries = 0;

		while (resource == null && retries < RETRY_LIMIT) {

			// go through all the entries looking for one
			// that's available starting at the last marked position

			PoolEntry entry = null;
			int size = entries.size();

			if (nextIndex >= size) {
				nextIndex = 0;
			}

			int i = nextIndex;
			int j = i;
			while (j < size) {
				entry = (PoolEntry) entries.get(i);
				if (entry.idle) {
					resource = entry.resource;
					i++;
					entry.idle = false;
					entry.lastUsed = System.currentTimeMillis();
					nextIndex = i == maxSize ? 0 : i;

					break;
				}

				i++;
				j = i;

			}

			// nothing idle was found, so grow the pool on the first attempt

			if (resource == null) {

				LoggingFW.log(10000, this, StringDecoder.decode("") + entries.size());

				if (retries < 1 && entries.size() < maxSize) {

					int orgSize = entries.size();
					int toBeAdded = maxSize - orgSize;
					toBeAdded = Math.min(growStep, toBeAdded);

					for (int k = 0; k < toBeAdded; k++) {

						entry = new PoolEntry();
						entry.idle = true;
						entry.resource = createResource();
						entry.lastUsed = System.currentTimeMillis();

						entries.add(entry);

					}

					// hand out the first of the newly added entries
					resource = entries.get(orgSize).resource;
					entries.get(orgSize).idle = false;

					return resource;

				}

			}

			if (resource == null && retries < RETRY_LIMIT) {

				retries++;

				try {
					this.wait(WAIT_MILLIS);
				} catch (InterruptedException e) {
					// ok.... wake and give it the good swipe again
				}
			}
		}

		return resource;
	}

	/**
	 * Given a minimum idle time in millis, go through all the entries and return
	 * those in use that are stale. This is useful in finding out what threads are
	 * in the pool that are stuck and are not doing any work.
	 *
	 * @param idleTime
	 *            minimum idle time in millis, the difference between
	 *            System.currentTimeMillis() and PoolEntry.lastUsed is used
	 * @return a list of stale entries that exceed the input idle time. This list
	 *         is accurate as of the time the method was called and may or may not
	 *         be current as there is no locking.
	 */
	public List<PoolEntry> findStale(long idleTime) {

		List<PoolEntry> stale = new ArrayList<PoolEntry>(entries.size());

		for (int i = 0; i < entries.size(); i++) {
			PoolEntry entry = entries.get(i);
			if (entry.idle == false && entry.lastUsed + idleTime < System.currentTimeMillis()) {
				stale.add(entry);
			}
		}

		return stale;

	}

	/**
	 * Creates a resource for the pool, used at startup and when the pool grows.
	 *
	 * @return the object to be used as the pool resource
	 */
	public abstract Object createResource();

	/**
	 * Returns the given resource to the object pool.
	 *
	 * @param resource
	 * @throws ArrayStoreException
	 *             if resource not found
	 */
	public synchronized void giveBack(Object resource) throws ArrayStoreException {

		boolean found = false;
		for (int i = 0; i < entries.size(); i++) {

			PoolEntry entry = entries.get(i);
			if (entry.resource == resource) {
				found = true;
				entry.idle = true;
				entry.lastUsed = System.currentTimeMillis();
				break;
			}
		}

		if (found == false) {
			throw new ArrayStoreException(StringDecoder.decode(""));
		}
	}

}
