package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.storage.PersistentSetMap;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.Set;

/**
 * Stores a set of entries per user in a file below the storage directory.
 */
public class UserStorage extends PersistentSetMap {

	private final static String storageDirPath = System.getProperty(unnamed.h.k(""), AppConfig.getConfigPath() + TGlob.FILE_SEP
			+ unnamed.h.k(""));

	private static UserStorage instance = null;

	@Override
	protected File getFile() {
		// Create the folder, if needed...
		File storageDir = new File(storageDirPath);
		if (storageDir.exists() == false) {
			storageDir.mkdirs();
		}

		// Create the file name...
		File file = new File(storageDirPath, unnamed.h.k(""));
		return file;
	};

	/**
	 * Checks whether the user storage table holds an entry for the user
	 * 
	 * @param userid
	 * @param entry
	 * @return
	 */
	public boolean containsItem(String userid, String entry) {
		Set<String> list = (Set<String>) entries.get(userid);
		if (list == null) {
			return false; // No listings for the user
		} else {
			return list.contains(entry.toLowerCase());
		}
	}

	/**
	 * Removes an entry from the user storage table
	 * 
	 * @param userid
	 * @param entry
	 * @return
	 */
	public boolean removeItem(String userid, String entry) {
		Set<String> list = (Set<String>) entries.get(userid);
		if (list == null) {
			return false; // No listings for the user
		}
		list.remove(entry);
		if (list.size() == 0) {
			entries.remove(userid);
		}
		return true;
	}

	public static UserStorage getInstance() {
		if (instance == null) {
			instance = new UserStorage();
		}
		return instance;
	}

	private static final String defaultPrefix = "";

	@Override
	protected void checkEntry(String key, String entry) throws InvalidInputException {
		return;
	};

	@Override
	protected String getSeparator() {
		return defaultPrefix;
	};

	private UserStorage() {
		super();
	}
}
