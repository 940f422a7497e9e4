package com.velronia.xeams.rulesengine.s;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.UrlFetcher;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.StringDecoder;

/**
 * Maintains a cached list of entries, loaded from a file and refreshed by the scheduler.
 */
public class FileEntryCache implements ScheduledTask {

	private static FileEntryCache instance = null;

	private static final String cacheFilePath = AppConfig.getConfigPath() + StringDecoder.decode("");
	private static final String sourcePath = BrandingSettings.getInstance().getUpdateUrl() + StringDecoder.decode("");

	private Vector<String> entries = new Vector<String>(100);

	@Override
	public String getScheduledTaskName() {
		return StringDecoder.decode("");
	}

	/**
	 * Provides access to the cache contents.
	 * 
	 * @return Enumeration of Strings
	 */
	public Enumeration<String> getEntries() {
		return entries.elements();
	}

	private boolean refreshCacheFile() {
		// Download the file
		File futureCacheFile = new File(cacheFilePath);
		String newCacheFileContent = UrlFetcher.fetchUrl(sourcePath);
		
		if (newCacheFileContent != null && newCacheFileContent.length() > 0) {
			TGlob.saveToFile(futureCacheFile, newCacheFileContent);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Loads the cache from disk and registers this task with the TaskScheduler.
	 */
	public FileEntryCache() {
		super();
		loadEntries();
		TaskScheduler.getInstance().addTask(this);
	}
	
	/**
	 * Refreshes the cache file, except on the bootstrap run.
	 */
	@Override
	public void runScheduledTask(boolean bootstrapRun) {
		if (bootstrapRun) {
			return;
		} else {
			refreshCacheFile();
		}
	}

	/**
	 * Returns the shared instance, creating it on first use.
	 * 
	 * @return
	 */
	public static FileEntryCache getInstance() {
		if (instance == null)
			instance = new FileEntryCache();	//	When invoked first, the instance will be constructed and the cache loaded.
		return instance;
	}

	/**
	 * Loads the entries from the cache file, downloading the file first if it does not exist.
	 */
	private void loadEntries() {
		File cacheFile = new File(cacheFilePath);
		if (!cacheFile.exists()) {
			boolean success = refreshCacheFile();
			if (!success)
				return;
		}
		
		if (cacheFile.exists())
			TGlob.fillSetWithFileEntries(entries, cacheFile);
	}
}
