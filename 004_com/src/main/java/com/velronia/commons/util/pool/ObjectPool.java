package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This object pool is designed to hold N amount of objects in a vector.
 * 
 * The pool expands upon request but can't go below a certain int value.
 * If one of the objects in the pool is acquired, the available
 * objects count goes down, thus increasing the chances for the pool to expand.
 * Nothing is implemented yet to reduce the vector size of handled amount of objects.
 */
public abstract class ObjectPool {

	// Creates a new resource to be held by the pool
	abstract public Object createWorker();
	
	// Vector of worker items
	private Vector<PooledItem> items;
	
	protected int minSize;
	protected int maxSize;
	protected int growStep;
	
	// If all items are acquired and the pool could not expand,
	// it waits some and tries again in the hope to find one that was released
	private static final int MAX_RETRIES = 2;
	
	// When it finds that the pool can not grow or all item are already acquired,
	// it will wait for some ms then try to get one if it was released
	private static final int RETRY_WAIT_MS = 1000;
	
	// Index after the last acquired item, where the next search starts
	private int nextIndex;
	
	public int getAvailableCount() {
		int count = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).available) {
				count ++;
			}
		}
		return count;
	}

	public List<PooledItem> getExpiredItems(long delay) {
		List<PooledItem> list = new ArrayList<PooledItem>(items.size());
		for (int i = 0; i < items.size(); i++) {
			PooledItem pi = items.get(i);
			if (!pi.available && pi.lastUsed + delay < System.currentTimeMillis()) {
				list.add(pi);
			}
		}
		return list;
	}
	
	/**
	 * Acquire = take one item from the pool
	 * 
	 * @return the acquired resource, or null if none became available
	 */
	public synchronized Object acquire() {
		
		// Go over each item and get the next available, if none was found,
		// we will release the lock and wait a bit before trying again or
		// we can create more items up to the limit if the limit wasn't reached yet
		

		for (int retry = 0; retry < MAX_RETRIES; retry++) {
	
			Object worker = null;
	
			int size = items.size();
			if (nextIndex >= size) {
				nextIndex = 0;
			}
			
			for (int i = nextIndex; i < size; i++) {
				
				PooledItem pi = items.get(i);
				
				if (pi.available) {
					worker = pi.resource;
					nextIndex = i + 1;
					if (nextIndex == maxSize) {
						nextIndex = 0;
					}
					pi.available = false;
					pi.lastUsed = System.currentTimeMillis();
					break;
				}
			}
			
			if (worker != null) {
				return worker;
			}
			
			LoggingFW.log(10000, this, StringDecoder.decode("") + items.size());
			
			// No worker was available...
			
			// See if we could grow...
			if (retry < 1 && items.size() < maxSize) {
				int oldSize = items.size();
				for (int i = 0; i < Math.min(growStep, maxSize - oldSize); i++) {
					PooledItem pi = new PooledItem();
					pi.available = true;
					pi.resource = createWorker();
					pi.lastUsed = System.currentTimeMillis();
					items.add(pi);
				}
				worker = items.get(oldSize).resource;
				items.get(oldSize).available = false;
				return worker;
			}
			
			if (worker == null && retry < MAX_RETRIES) {
				try {
					// Wait N ms, then just looks again...
					// K, all is busy but if one gets released in the mean
					// time, we could catch it
					this.wait(RETRY_WAIT_MS);
				} catch (InterruptedException e) {
				}
			}
		}

		// Nothing became available after all retries
		return null;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getSize() {
		return items.size();
	}

	public ObjectPool(int startItems, int maxSize, int growthStep) {
		minSize = Math.max(1,  startItems);
		this.maxSize = Math.max(startItems, maxSize);
		this.growStep = Math.min(maxSize - startItems, growthStep);
		items = new Vector<PooledItem>(maxSize, growthStep);
		for (int i = 0; i < startItems; i++) {
			PooledItem pi = new PooledItem();
			pi.available = true;
			pi.resource = createWorker();
			items.add(pi);
		}
	}
	
	public synchronized void release(Object worker) throws ArrayStoreException {
		boolean found = false;
		for (int i = 0; i < items.size(); i++) {
			PooledItem pi = items.get(i);
			if (pi.resource == worker) {
				found = true;
				pi.available = true;
				pi.lastUsed = System.currentTimeMillis();
				break;
			}
		}
		if (found == false) {
			throw new ArrayStoreException(StringDecoder.decode(""));
		}
	}
	
	
}
