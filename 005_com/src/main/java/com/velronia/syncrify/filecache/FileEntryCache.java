/*
 * Lazily creates one shared instance and hands out FileCacheDb objects keyed by a file's absolute
 * path. flush acts on the storage manager as a whole, not on this map.
 */
package com.velronia.syncrify.filecache;

import java.io.File;
import java.util.Hashtable;

public class FileEntryCache {
	private Hashtable<String, FileCacheDb> entries = new Hashtable<String, FileCacheDb>();
	private static FileEntryCache instance = null;
	
	public static FileEntryCache getInstance() {
		if (instance == null) {
			instance = new FileEntryCache();
		}
		return instance;
	}
	
	public void flush() {
		com.velronia.commons.storage.StorageManager.getInstance().flushAll();
	}
	
	/**
	 * On a map miss, a fresh FileCacheDb is built for the absolute path and is returned only when
	 * isReady reports true; otherwise the caller gets null.
	 */
	public FileCacheDb getEntry(File f) {
		FileCacheDb e = entries.get(f.getAbsolutePath());
		if (e != null) {
			return e;
		}else {
			e = new FileCacheDb(f.getAbsolutePath());
			if (e.isReady()){
				return e;
			}else {
				return null;
			}
		}
	}
	
	private FileEntryCache(){
		
	}
}
