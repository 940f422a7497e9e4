/*
 * Hands out one FileCache per absolute path through a lazily created singleton, creating a cache
 * on first request for a path.
 */
package com.velronia.syncrify.filecache;

import com.velronia.commons.database.DatabaseManager;

import java.io.File;
import java.util.Hashtable;

public class FileCacheManager
{
	private Hashtable<String, FileCache> fileCaches = new Hashtable<String, FileCache>();
    private static FileCacheManager instance = null;
    
	public FileCache getCache(File file)
	{
		FileCache cache = fileCaches.get(file.getAbsolutePath());
		if( cache != null )
			return cache;
		cache = new FileCache(file.getAbsolutePath());
		// Only caches that opened successfully are stored; a failed one yields null, and the next
		// request for that path tries again.
		if( cache.isReady() )
		{
			fileCaches.put(file.getAbsolutePath(), cache);
			return cache;
		}
		
		return null;
	}
	private FileCacheManager(){}
	
	public static FileCacheManager getInstance()
	{
        if (instance == null)
            instance = new FileCacheManager();
        return instance;
    }

	public void close()
	{
		DatabaseManager.getInstance().ping();
	}
}
