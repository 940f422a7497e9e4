package com.velronia.wefmanager.auth;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.TempFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Cache for managing Temporary files. 
 *
 */
public class TempFileCache {

	private Hashtable<String, CacheEntry> entries = new Hashtable<String, CacheEntry>();
	private static TempFileCache instance = null;
	
	/**
	 * Returns file handle for the given key.
	 * 
	 * @param key
	 * @return
	 */
	public File getFile(String key) {
		CacheEntry e = entries.get(key);
		if(e == null) {
			LoggingFW.log(30000, this, unnamed.b.g("") + key);
			return null;
		}
		
		return(e.file);
	}
	
	/**
	 * Returns the label for the given key.
	 * 
	 * @param key
	 * @return
	 */
	public String getLabel(String key) {
		CacheEntry e = entries.get(key);
		if(e == null) {
			LoggingFW.log(30000, this, unnamed.b.g("") + key);
			return null;
		}
		
		return(e.label);
	}	
	
	/**
	 * Deletes the file for the given key and removes the entry.
	 * 
	 * @param key
	 */
	public void remove(String key) {
		CacheEntry e = entries.get(key);
		if(e == null) {
			LoggingFW.log(30000, this, unnamed.b.g(""));
			return;
		}
		
		e.file.delete();
		entries.remove(key);
	}
	
	public static TempFileCache getInstance()
	{
		if (instance == null)
		{
			instance = new TempFileCache();
		}

		return instance;
	}

	/**
	 * Appends data to existing entry in specified key location.
	 * 
	 * @param key Unique key
	 * @param offset Raw Offset - This is ignored for this temp file cache
	 * @param size Raw size - This is ignored for this temp file cache
	 * @param data Data to append
	 * @param label Label to identify
	 * @return
	 */
	public File append2(String key, int offset, int size, byte[] data, String label) {
		
		CacheEntry e = entries.get(key);
		if(e == null) {
			// Create a new file object
			e = new CacheEntry(label);
			entries.put(key, e);
		}
		
		try {
			FileOutputStream fos = new FileOutputStream(e.file, true);
			fos.write(data);
			fos.flush();
			fos.close();
		} catch (IOException e1) {
			LoggingFW.log(40000, this, unnamed.b.g("") + e.file + unnamed.b.g("") + e1.getMessage());
		}
		return e.file;
	}	
	
	/**
	 * Hide constructor
	 *
	 */
	private TempFileCache() {
		
	}
	
	/**
	 * Internal class to store physical file name and label.
	 *
	 */
	private static class CacheEntry {
		File file;
		String label;
		CacheEntry(String label) {
			this.file = TempFileManager.getInstance().createTempFileNamed(unnamed.b.g(""));
			this.label = label;
		}
	}
}
