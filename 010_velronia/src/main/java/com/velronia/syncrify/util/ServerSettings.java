/*
 * Reads and writes server settings kept as a properties XML file in the config folder. The
 * constructor loads the file or, when it is absent, fills in defaults that stay in memory until
 * save writes every property back. getString gives an empty string for null or unknown keys, and
 * getInt turns that into 0.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * This class is responsible for getting and setting various server configurations
 * */
public class ServerSettings {

	public static final String NUM_VERSIONS = "numVersions";
	public static final String DISK_QUOTA = "diskQuota";
	public static final String DONT_FILTER_USERS = "dontFilterUsers";
	public static final String DELETE_RETENTION = "deleteRetention";
	
	
	private Properties properties;

	private void setDefaults() {
		// numVersions takes its default from a system property, falling back to 0; the disk quota
		// defaults to -1.
		properties.put(NUM_VERSIONS, System.getProperty(StringDecoder.decode(""), "0"));
		properties.put(DISK_QUOTA, "-1");
		properties.put(DELETE_RETENTION, "0");
		properties.put(DONT_FILTER_USERS, "0");
	}

	private void load() {
		properties = new Properties();
		try {
			if (this.getConfigFile().exists()) {
				// An existing file replaces the defaults entirely, so a key it lacks reads as
				// empty, or as 0 through getInt.
				properties.loadFromXML(new FileInputStream(this.getConfigFile()));
			} else {
				this.setDefaults();
			}
		} catch (IOException e) {
			// A read failure is logged and leaves whatever was loaded, with no defaults.
			LoggingFW.log(40000, this, StringDecoder.decode("") + getConfigFile() + StringDecoder.decode("") + e.getMessage());
		}
	}

	public int getInt(String key) {
		return FileUtil.parseIntOr(this.getString(key), 0);
	}

	public ServerSettings() {
		load();
	}

	public void setProperty(String key, String value) {
		this.properties.put(key, value);
	}

	public String getString(String key) {
		if (key == null) return "";
		String value = properties.getProperty(key);

		if (value == null) {
			return "";
		}
		return value;
	}

	public void save() {
		try {
			properties.storeToXML(new FileOutputStream(this.getConfigFile()), StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + getConfigFile() + StringDecoder.decode("") + e.getMessage());
		}
	}

	private File getConfigFile() {
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}
}
