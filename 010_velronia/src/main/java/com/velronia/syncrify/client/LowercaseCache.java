package com.velronia.syncrify.client;

import com.velronia.syncrify.util.AuthToken;

import java.util.Hashtable;

/*
 * Singleton cache that keeps one CacheEntry per lowercased name.
 */
public class LowercaseCache {
	
	private static LowercaseCache instance = null;
	private Hashtable<String, CacheEntry> cache;
	
	private LowercaseCache() {
		cache = new Hashtable<String, CacheEntry>();
	}
	public static LowercaseCache getInstance() {
		if (instance == null) {
			instance = new LowercaseCache();
		}
		return instance;
	}
	/**
	 * Lookup the name stored for the given file name, creating an empty entry if none exists.
	 */
	public String lookupName(String fileName) {
		if (fileName == null) return null;
		fileName = fileName.toLowerCase();
		
		CacheEntry entry = cache.get(fileName);
		if (entry == null) {
			entry = new CacheEntry();
			cache.put(fileName, entry);
		}
		
		return entry.getName(fileName);		
	}
	/**
	 * Lookup an entry in the cache and return its token. If no entry is found
	 * then create one and put it in the cache but not populate it.
	 * @param fileName
	 */
	public AuthToken lookup(String fileName) {
		if (fileName == null) return null;
		fileName = fileName.toLowerCase();
		
		CacheEntry entry = cache.get(fileName);
		if (entry == null) {
			entry = new CacheEntry();
			cache.put(fileName, entry);
		}
		
		return entry.getToken(fileName);
	}
}
