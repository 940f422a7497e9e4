package com.velronia.commons.util;

import com.velronia.commons.cache.Cache;
import com.velronia.commons.contract.CacheContract;

import java.util.Vector;

/**
 * Holds a registry of all the caches.
 * 
 */
public final class CacheRegistry {

	/**
	 * Singleton instance
	 */
	private static CacheRegistry instance = null;
	private Vector items;
	
	/**
	 * Constructor.
	 */
	private CacheRegistry () {
		// Starts with room for 29 entries and grows as needed.
		items = new Vector (29); 
	}
	
	/**
	 * Returns the singleton instance 
	 * @return the registry
	 */
	public static CacheRegistry getInstance () {
		// Lazily created on first call.
		if (instance == null) {
			instance = new CacheRegistry ();
		}
		return instance;
	}
	
	public final void register (Cache pCache) {
		// Duplicates are not checked; unregister removes an entry.
		items.add (pCache);
	}

	public final void unregister (Cache pCache) {
		items.remove (pCache);
	}

	public final void register (CacheContract pCache) {
		items.add (pCache);
	}

	public final void unregister (CacheContract pCache) {
		items.remove (pCache);
	}

	/** @return the registered caches that are CacheContracts */
	public final java.util.List<CacheContract> getCaches () {
		java.util.List<CacheContract> list = new java.util.ArrayList<CacheContract> ();
		synchronized (items) {
			for (Object o : items) {
				if (o instanceof CacheContract) {
					list.add ((CacheContract) o);
				}
			}
		}
		return list;
	}

	/** Trims every registered CacheContract (when memory runs short). */
	public final void trimAll () {
		for (CacheContract c : getCaches ()) {
			c.trimCache ();
		}
	}
}
