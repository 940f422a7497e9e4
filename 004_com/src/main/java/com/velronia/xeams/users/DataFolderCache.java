package com.velronia.xeams.users;

import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.util.MessageStore;

import java.io.File;
import java.util.Hashtable;

public class DataFolderCache {

	private static DataFolderCache instance = null;

	public static DataFolderCache getInstance() {
		if (instance == null) {
			instance = new DataFolderCache();
		}
		return instance;
	}

	// Message stores by data folder path
	private Hashtable<String, MessageStore> cache = new Hashtable<String, MessageStore>();

	/**
	 * @param datafolder
	 *            Path relative to the data folder. Folder will automatically be created, if necessary.
	 * @param useIndexStore
	 * @return
	 */
	public MessageStore createDataFolder(String datafolder, boolean useIndexStore) {
		File folder = new File(AppConfig.getDataDirectoryPath() + datafolder);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new MessageStore(folder.getName(), folder.getParentFile(), useIndexStore);
	}

	private DataFolderCache() {
		super();
	}

	/**
	 * Returns the cached message store for a data folder, creating it on first use.
	 * 
	 * A null datafolder results in a null pointer exception. No input sanitization is done.
	 * 
	 * @param datafolder
	 * @return
	 */
	public synchronized MessageStore getDataFolder(String datafolder) {
		// Path must contain at least one folder separator
		if (datafolder.indexOf('/') == -1 && datafolder.indexOf('\\') == -1) {
			throw new RuntimeException(unnamed.h.k("") + datafolder);
		}
		MessageStore ms = cache.get(datafolder);
		if (ms == null) {
			ms = createDataFolder(datafolder, true);
			cache.put(datafolder, ms);
		}

		return ms;
	}
}
