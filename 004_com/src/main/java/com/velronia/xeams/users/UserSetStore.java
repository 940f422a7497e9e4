/*
 * Keeps string sets grouped by key as a single lazily created KeyedSetStore instance, backed by
 * one file inside a config directory that a system property can override and that otherwise sits
 * under the application config path.
 */
package com.velronia.xeams.users;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.store.KeyedSetStore;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.Set;

import unnamed.StringDecoder;

public class UserSetStore extends KeyedSetStore {

	private static final String EMPTY = "";// stds-disable-line
	private static final String configDir = System.getProperty(StringDecoder.decode(EMPTY),
			AppConfig.getConfigPath() + TGlob.FILE_SEP + StringDecoder.decode(EMPTY));
	private static UserSetStore instance = null;

	/**
	 * Returns true whenever the key exists, even if the value was absent; a set left empty loses
	 * its key.
	 */
	public boolean removeFromSet(String key, String value) {
		Set<String> set = setMap.get(key);
		if (set == null) {
			return false;
		}
		set.remove(value);
		if (set.size() == 0) {
			setMap.remove(key);
		}
		return true;
	}

	/**
	 * Lowercases only the value, so it matches entries stored in lowercase.
	 */
	public boolean containsEntry(String key, String value) {
		Set<String> set = setMap.get(key);
		if (set == null) {
			return false;
		}
		return set.contains(value.toLowerCase());
	}

	private UserSetStore() {
	}

	@Override
	protected String getStoreName() {
		return EMPTY;
	}

	/**
	 * The empty body accepts every entry.
	 */
	@Override
	protected void validateEntry(String key, String value) throws InvalidInputException {
	}

	public static UserSetStore getInstance() {
		if (instance == null) {
			instance = new UserSetStore();
		}
		return instance;
	}

	@Override
	protected File getStoreFile() {
		// Creates any missing directories first.
		File file = new File(configDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		return new File(configDir, StringDecoder.decode(EMPTY));// stds-disable-line
	}

}
