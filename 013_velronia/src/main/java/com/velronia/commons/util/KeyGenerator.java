package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Hands out increasing numeric keys per key name, kept in config/keys.properties under the data folder
 * (system property sradef.data.path, as the application's config folder).
 */
public final class KeyGenerator {

	private static KeyGenerator instance = null;
	private final Properties keys = new Properties();
	private final File file;

	private KeyGenerator(File file) {
		this.file = file;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				keys.load(in);
			} catch (IOException e) {
				LoggingFW.log(40000, this, "Unable to read " + file.getAbsolutePath() + ": " + e.getMessage());
			}
		}
	}

	public static synchronized KeyGenerator getInstance() {
		if (instance == null) {
			instance = new KeyGenerator(new File(System.getProperty("sradef.data.path", "") + "config/keys.properties"));
		}
		return instance;
	}

	/** The next key for the name: one more than the last key handed out, starting at 1. */
	public synchronized long nextKey(String name) {
		long next = Long.parseLong(keys.getProperty(name, "0")) + 1;
		keys.setProperty(name, String.valueOf(next));
		return next;
	}

	public synchronized boolean save() {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			keys.store(out, null);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to save " + file.getAbsolutePath() + ": " + e.getMessage());
			return false;
		}
	}
}
