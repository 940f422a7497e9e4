package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 
 * LocalCache
 *
 * A small local cache utility.
 *
 */
public class LocalCache {

	private static LocalCache instance = null;
	
	private LocalCache() {
		
	}
	
	/**
	 * Add entry to cache
	 * @param name
	 * @param value
	 * @return false when an identical entry is still valid, true otherwise
	 */
	private boolean writeCache(String name, String value, boolean dailyMode) {
		if (isCacheValid(name, value, dailyMode)) return false;
		
		File file = getCacheFile(name, dailyMode);
		
		Properties prop = new Properties();
		prop.put(unnamed.StringDecoder.decode(""), value);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			prop.store(fos, "");
			fos.close();
		} catch (IOException e) {
			LoggingFW.log(40000, this, 
					unnamed.StringDecoder.decode("") + file.getAbsolutePath() + unnamed.StringDecoder.decode("") + e.getMessage());
		}
		return true;
	}

	/**
	 * Checks whether an entry in the cache is still valid, i.e. not older than 24 hrs
	 * and ensure the value passed in, is the same as the value in the cache
	 * @param name
	 * @return
	 */
	public boolean isCacheValid(String name, String value, boolean dailyMode) {
		
		File file = getCacheFile(name, dailyMode);
		if (!file.exists()) return false;
		
		if (!file.exists()) return false;
		if (file.lastModified() > System.currentTimeMillis() - (1000 * 3600 * 24)) {
			try {
				Properties props = new Properties();
				FileInputStream fis = new FileInputStream(file);
				props.load(fis);
				fis.close();
				if (!props.getProperty(unnamed.StringDecoder.decode("")).equals(value)) {
					return false;
				}
				return true;
			} catch (IOException e) {
				LoggingFW.log(40000, this, unnamed.StringDecoder.decode(""));
				return false; 
			}
		} else {
			return false;
		}
	}

	public static LocalCache getInstance() {
		if (instance == null) {
			instance = new LocalCache();
		}
		return instance;
	}
	
	private File getCacheDir() {
		
		File propsDir = new File(System.getProperty(unnamed.StringDecoder.decode("")) + unnamed.StringDecoder.decode(""));
		if (!propsDir.exists()) {
			propsDir.mkdirs();
		}
		return propsDir;
	}
	
	/**
	 * Constructs a file handle to the cached file
	 * @param name
	 * @param daily
	 * @return
	 */
	private File getCacheFile(String name, boolean daily) {
		File file = new File(getCacheDir(), name + (daily ? unnamed.StringDecoder.decode("") : unnamed.StringDecoder.decode("")));
		return file;
	}
	
	/**
	 * Deletes the daily cache file of the given name, logging when the delete fails
	 * @param fName
	 */
	public void removeCacheFile(String fName) {

		File file = getCacheFile(fName, true); // will look for the file with daily extension
		if (!file.delete()) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + fName);
		}
	}
	
	/**
	 * Stores an entry in the daily cache file
	 * @param name
	 * @param value
	 * @return
	 */
	public boolean saveValue(String name, String value) {
		return writeCache(name, value, true);
	}

	/**
	 * Stores an entry in the non-daily cache file
	 * @param name
	 * @param value
	 * @return
	 */
	public boolean saveTemporary(String name, String value) {
		return writeCache(name, value, false);
	}
	
	/**
	 * When the flag is set, deletes the non-daily cache file of the given name
	 * @param name
	 * @param daily
	 */
	public void removeCacheEntry(String name, boolean daily) {
		if (daily) {
			File file = getCacheFile(name, false);
			if (!file.delete()) {
				LoggingFW.log(40000, this, unnamed.StringDecoder.decode("") + name);
			}
		}
	}
}
