/*
 * Process-wide registry of CacheContract objects. Callers register and unregister caches, and
 * trimAll asks each registered cache to trim itself.
 */
package com.velronia.commons.util;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;
import java.util.Vector;

public class CacheManager {
	private static CacheManager instance = null;
	private Vector cachedObjects = new Vector(29);

	private CacheManager() {
	}

	/**
	 * The instance is created on the first call, and later calls return that same object.
	 */
	public static CacheManager getInstance() {
		if (instance == null) {
			instance = new CacheManager();
		}

		return instance;
	}

	public void add(CacheContract aCache) {
		cachedObjects.add(aCache);
	}

	/**
	 * Returns the backing Vector itself, so any change the caller makes alters the registry.
	 */
	public List getCachedObjects() {
		return cachedObjects;
	}

    public CacheContract getCachedObject(int index) {
        return (CacheContract) cachedObjects.get(index);
    }

	public void remove(CacheContract aCache) {
		// Removes the first entry equal to aCache, and does nothing if there is none.
		cachedObjects.remove(aCache);
	}

	public void trimAll() {

		// A cache that throws is logged, and the loop goes on to trim the rest.
		for (int i=0; i<cachedObjects.size(); i++) {
			try {
				((CacheContract)cachedObjects.get(i)).trimCache();
			} catch (Exception e) {
				LoggingFW.log(40000, this, "Error occurred while triming cache. " + e.getMessage(), e);
			}
		}
	}

}
