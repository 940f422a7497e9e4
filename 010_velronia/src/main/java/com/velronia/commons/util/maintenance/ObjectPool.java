package com.velronia.commons.util.maintenance;

import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class ObjectPool {
  
	private Vector<PoolEntry> slots;
	protected int				maxSize;
	protected int 			minSize;
	protected int 			growBy;
	private static final int	WAIT_TIMEOUT_MS = 1000;
	private static final int  MAX_WAIT_ROUNDS = 2;
	private int             nextIndex = 0;
	
	/**
	 * This is how every object inside the pool gets created.
	 * @return
	 */
	public abstract Object createItem();
	
	/**
	 * The max size fot this pool
	 * @return
	 */
	public int getMaxSize() {
	  return maxSize;
	}
	
	/**
	 * Create a pool with the specified min and max sizes and growth step. 
	 * The pool is preloaded with min objects.
	 * 
	 * @param min
	 * @param max
	 * @param growth
	 */
	public ObjectPool(int min, int max, int growth) {
	  minSize = Math.max(1, min);
	  maxSize = Math.max(min, max);
	  growBy  = Math.min((max - min), growth);
    
	  slots = new Vector<PoolEntry>(max, growth);
	  
	  
    // preload the slots to min 	  
	  PoolEntry entry = null; 
	  for (int i = 0; i < min; i++) {
	    entry = new PoolEntry();
	    entry.inUse = true;
	    entry.item = createItem();
	    slots.add(entry);
	  }
	}
	
	/**
	 * Find slots that have been idle for the specified amount of time. 
	 * @param milliseconds
	 * @return
	 */
	public List<PoolEntry> findIdle(long milliseconds) {
	  List<PoolEntry> idleObjects = new ArrayList<PoolEntry>(slots.size());
	  
	  PoolEntry entry;
	  for (int i = 0 ; i < slots.size(); i++) {
	    entry = slots.get(i);
	    if (entry.inUse) {
	      continue;
	    }
	    if ((entry.timestamp + milliseconds) < System.currentTimeMillis()) {
	      idleObjects.add(entry);
	    }
	  }
	  
	  return idleObjects;
	}
	
	/**
	 * Retrieve an object from the pool. This will 1st find an available pool element, 
	 * if available, hand it out. If not available, the pool is grown by up to growBy 
	 * elements on the first round; otherwise wait for WAIT_TIMEOUT_MS milli-seconds 
	 * and look again, up to MAX_WAIT_ROUNDS times.
	 * @return
	 */
	public synchronized Object acquire() {
		PoolEntry entry;
		Object result = null;
		int tryCount = 0;
		do {
			
			int offset;
			int size = slots.size();
			
			// integrity maintenance 
			if (nextIndex >= size) {
			  nextIndex = 0;
			}
			
			for (offset = nextIndex; offset < size; offset++) {
				entry = slots.get(offset);
				if (entry.inUse) {
					result = entry.item;
					offset ++;
					entry.inUse = false; // we are stealing ... i know it.
					entry.timestamp = System.currentTimeMillis();
					nextIndex = (offset == maxSize) ? 0 : offset;
					break;
				}
			}
			
			if (result != null) {
			  return result; // what ever we found
			}
			
			LoggingFW.log(10000, this, unnamed.G.L("") + slots.size());
			
			// no luck - grow the pool IF we are allowed to NOT block.
		  if ((tryCount < 1) && (slots.size() < maxSize)) {
		    int startAt = slots.size();
		    int size2grow = Math.min(growBy, maxSize - slots.size());
		    for (int j = 0; j < size2grow; j++) {
		      entry = new PoolEntry();
		      entry.inUse = true;
		      entry.item = createItem();
          entry.timestamp = System.currentTimeMillis();
          slots.add(entry);
		    }
		    // we are done with the grow operations,
		    entry = slots.get(startAt);
		    result = entry.item;
        entry.inUse = false; // we are stealing ... i know it.
		    return result;
		  }
		  
			// If there are no slots left, then wait
			// and hope that some other thread will 
			// release one.
			if ((result == null) && (tryCount < MAX_WAIT_ROUNDS)) {
				tryCount++;
				try {
					wait(WAIT_TIMEOUT_MS);
				}
				catch (InterruptedException e) {
					
				}
			}
		}
		while ((result == null) && (tryCount < MAX_WAIT_ROUNDS));
		return result;
	}
	
	/**
	 * Return the number of available objects in the pool that can be acquired. That number 
	 * is based on items that are flagged as NOT being in use.
	 * @return
	 */
	public int countAvailable() {
		
		int count = 0;
		for (int i = 0; i < slots.size(); i++) {
			if (slots.get(i).inUse) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Release a pooled object back and one which was acquired by the pool.
	 * @param instance
	 * @throws ArrayStoreException
	 */
	public synchronized void release(Object instance) throws ArrayStoreException  {
	  PoolEntry entry;
	  boolean found = false;
	  
	  for (int i = 0; i < slots.size(); i++) {
	    entry = slots.get(i);
	    if (entry.item == instance) {
	      found = true;
	      entry.inUse = true;  // flagged as available
	      entry.timestamp = System.currentTimeMillis();
	      break;
	    }
	  } 
	  
	  if (!found) {
	    throw new ArrayStoreException(unnamed.G.L(""));
	  }
	}
	
	/**
	 * Return the current size of the pool.
	 * @return
	 */
	public int getSize() {
		return this.slots.size();
	}
}
