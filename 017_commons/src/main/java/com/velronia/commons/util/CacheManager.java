package com.velronia.commons.util;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.List;
import java.util.Vector;

public class CacheManager
{
	/**
	 * Vector synchronizes each add, remove and get. getCachedObjects returns this same Vector, not
	 * a copy.
	 */
	private Vector allCaches = new Vector(29);
	private static CacheManager singleton = null;

	/**
	 * Private, so getInstance is the only way to get the manager.
	 */
	private CacheManager() {}

	/**
	 * Adds a cache object to the collection
	 *
	 * @param aCache The cache object to add to the manager
	 **/
	public void add(CacheContract aCache) { allCaches.add(aCache); }

	/**
	 * Returns the cache object at the given index
	 *
	 * @param index
	 * @return  The cached object at the specified index
	 **/
	public CacheContract getCachedObject(int index) { return (CacheContract)allCaches.get(index); }

	/**
	 * returns a link to Cached objects.  Since these objects are passed by reference
	 * you may accidently alter them, so make sure you know what you're doing
	 *
	 * @return  The cache object
	 **/
	public List getCachedObjects() { return allCaches; }

	/**
	 * @return This singleton instance
	 **/
	public static CacheManager getInstance()
	{
		if (singleton == null) singleton = new CacheManager();
		return singleton;
	}

	/**
	 * Removes an cache object from this manager
	 *
	 * @param aCache The cache object to remove
	 **/
	public void remove(CacheContract aCache) { allCaches.remove(aCache); }

	/**
	 * Trims all cache objects
	 **/
	public void trimAll()
	{
		// A cache that fails is logged and skipped, so the rest are still trimmed.
		for (int i = 0; i < allCaches.size(); i ++)
		{
			try
			{
				((CacheContract)allCaches.get(i)).trimCache();
			}
			catch (Exception e) { LoggingFW.log(40000, this, "Error occurred while triming cache. " + e.getMessage(), e); }
		}

	}

}
