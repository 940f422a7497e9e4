package com.velronia.xeams.util;

import com.velronia.xeams.config.AppConfig;

/**
 * Reads the server's configuration file again (written from its caller: the rules engine reloads it when a reload is
 * pending once the licence has run out, then spreads the profile change).
 */
public class ConfigReloader {
	private static ConfigReloader instance = null;

	public static synchronized ConfigReloader getInstance() {
		if (instance == null) {
			instance = new ConfigReloader();
		}
		return instance;
	}

	/** @return whether the file could be read */
	public boolean reload() {
		return AppConfig.getInstance().refresh();
	}
}
