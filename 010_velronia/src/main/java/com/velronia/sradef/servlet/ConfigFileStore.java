/*
 * Keeps one lazily created, file-backed list whose file sits in the configured config folder.
 * HtmController calls reload2 before each lookup, then checks whether the request host is listed
 * to decide on an HTTPS redirect.
 */
package com.velronia.sradef.servlet;

import com.velronia.commons.util.FileBackedList;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

public class ConfigFileStore extends FileBackedList {

	/**
	 * @see com.velronia.commons.util.FileBackedList#getFile()
	 */
	@Override
	protected File getFile() {
		final File file = new File(StaticConfig.getInstance().getConfigFolder(),
				unnamed.G.L("")); //$NON-NLS-1$
		return file;
	}

	private static ConfigFileStore instance = null;

	/**
	 * Delegates to readIfNecessary so callers outside the class hierarchy can refresh the list
	 * before querying it.
	 */
	public void reload2() {
		super.readIfNecessary();
	}

	/**
	 * @return
	 */
	public static ConfigFileStore getInstance() {
		// Created on the first call; every later call returns that same instance.
		if (instance == null) {
			instance = new ConfigFileStore();
		}
		return instance;
	}

	private ConfigFileStore() {
		super(false, false, false);
	}

}
