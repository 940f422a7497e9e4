package com.velronia.commons.util;

import com.velronia.commons.cache.Cache;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
/**
 * Most recently used (MRU) cache of named objects
 */
public final class ObjectCache implements Cache {
		
	/**
	 * Default constructor. Uses the current time as the name.
	 */

	public ObjectCache () throws InvalidInputException {
		// The name comes from the current time in milliseconds, and the cache always holds 200
		// entries.
		this (System.currentTimeMillis () + "", 200); //$NON-NLS-1$
	}
	
	/**
	 * Constructor that takes the cache name. The cache always holds 200 entries; pCacheSize is not used.
	 */
	public ObjectCache (String pName, int pCacheSize) throws InvalidInputException {

		cacheName = pName;
		LoggingFW.log(20000, this, "Registering " + cacheName + " with cache manager");
		TGlob.getStackTrace (new Throwable ());
		// The registry keeps this instance referenced from then on.
		CacheRegistry.getInstance ().register (this);
	}
	
	/**
	 * Adds a new item to mru list. If the cache is full, overwrites the oldest item
	 * @param item
	 */
	public final void add (Named item) {
		
		// Duplicate names are allowed. findByName returns the oldest match still held.
		entries.add (item);
	}
	
	/**
	 * Returns the item with the given name. Returns null if there is no such item in the cache
	 * @param pId
	 * @return the item or null
	 */
	public final Named findByName (String pId) {

		int sz = entries.size ();
		for (int i = 0; i < sz; i++) {
			Named obj = (Named)entries.get (i);			
			// Every stored item must have a non-null name, or this throws NullPointerException. A
			// null pId never matches.
			if (obj.getName ().equals (pId)) {
				return obj;
			}
		}
		return null;			
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	//              Nothing below this line
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private String cacheName;	// the name of the cache	
	/**
	 * This initializer runs before the constructor body, so capacity is fixed at 200.
	 */
	private CircularBuffer entries = new CircularBuffer (200);	// the cached objects
		
}
