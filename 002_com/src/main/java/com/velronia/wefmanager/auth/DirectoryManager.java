/*
 * Resolves one of two directory kinds to a path and creates that path on disk when it is missing.
 * Each kind reads its own setting from the settings registry, falling back to a path under the
 * server home directory, and callers reach it through one instance created on first use.
 */
package com.velronia.wefmanager.auth;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Resolves the two configurable directories and creates them when missing.
 */
public class DirectoryManager {

	private static DirectoryManager instance = null;

	public final static int DIR_TYPE_ONE = 1;
	public final static int DIR_TYPE_TWO = 2;

	public void ensureDirectory(final int dirToEnsure) {
		String dir = getDirectory(dirToEnsure);
		// getDirectory returns an empty string for any type other than the two constants, so an
		// unknown type creates nothing; mkdirs also creates any missing parent directories.
		if (dir.length() > 0) {
			File ensureDir = new File(dir);
			if (! ensureDir.exists()) {
				ensureDir.mkdirs();
			}
		}
	}

	public String getDirectory(final int dirType) {
		if (dirType == DIR_TYPE_ONE) {
			return SettingsRegistry.getInstance().getValueOr(
				StringDecoder.decode(""),
				ServerConfig.getInstance().getHomeDirectory() + StringDecoder.decode("")
			);
		} else if (dirType == DIR_TYPE_TWO) {
			return SettingsRegistry.getInstance().getValueOr(
				StringDecoder.decode(""),
				ServerConfig.getInstance().getHomeDirectory() + StringDecoder.decode("")
			);
		}
		return "";
	}

	public static DirectoryManager getInstance() {
		if (instance == null) {
			instance = new DirectoryManager();
		}
		return instance;
	}

	private DirectoryManager() {
	}
}
