/*
 * Keeps sync settings as string properties in an XML file in the configuration folder. The
 * constructor loads that file, or fills in defaults when it does not exist. Getters read the
 * in-memory copy, and setProperty changes only memory until save writes the whole set back.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class SyncSettings {
	private Properties properties;
	public static final String NUM_VERSIONS_KEY = "numVersions";
	public static final String DONT_FILTER_USERS_KEY = "dontFilterUsers";
	public static final String DISK_QUOTA_KEY = "diskQuota";
	public static final String DELETE_RETENTION_KEY = "deleteRetention";
	
	public int getIntProperty(final String key) {
		// A missing key gives an empty string, which is passed to the parse helper with 0 as its
		// default.
		int numVersions = CommonUtil.parseIntOrDefault(getProperty(key), 0);
		return numVersions;
	}
	

	public void save() {
		try {
			// The whole property set is rewritten; a write failure is logged, not thrown.
			FileOutputStream fos = new FileOutputStream(getSettingsFile());
			properties.storeToXML(fos, StringDecoder.xorDecode(""));
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + getSettingsFile() + StringDecoder.xorDecode("") + ioe.getMessage());
		}
	}
	
	
	private void load() {
		properties = new Properties();
		try {
			File f = getSettingsFile();
			if (f.exists()) {
				FileInputStream fis = new FileInputStream(getSettingsFile());
				properties.loadFromXML(fis);
			} else {
				// Defaults are placed only in memory; nothing reaches disk until save is called.
				setDefaults();
			}
		} catch (IOException ioe) {
			// On a read failure the defaults are not applied, so keys that were not loaded read as
			// empty strings.
			LoggingFW.log(40000, this, StringDecoder.xorDecode("") + getSettingsFile() + StringDecoder.xorDecode("") + ioe.getMessage());
		}
	}
	
	public String getProperty(final String key) {
		// Never returns null: a null key and an absent value both give an empty string.
		if (key == null) return "";
		String value = properties.getProperty(key);
		if (value == null) return "";
		return value;
	}
	private File getSettingsFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
	}
	public SyncSettings() {
		super();
		load();
	}


	public void setProperty(String key, String value) {
		// A null key or value makes the underlying Hashtable throw NullPointerException.
		properties.put(key, value);
	}


	// Apply default
	private void setDefaults() {
		// The version count can be preset through a JVM system property and otherwise falls back
		// to "0"; the disk quota defaults to -1 and the other two keys to 0.
		properties.put(NUM_VERSIONS_KEY, System.getProperty(StringDecoder.xorDecode(""), "0"));
		properties.put(DISK_QUOTA_KEY, "-1");
		properties.put(DELETE_RETENTION_KEY, "0");
		properties.put(DONT_FILTER_USERS_KEY, "0");
	}
}
