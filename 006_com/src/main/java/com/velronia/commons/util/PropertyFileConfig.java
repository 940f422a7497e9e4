/*
 * Parses the lines that FileBackedStringList holds in data as java.util.Properties text. This
 * happens once at construction and again whenever readIfNecessary reports that the file was
 * reread. Lookups go through lookupProperty, which refreshes before reading, and
 * getPropertyOrDefault places a default over it.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * Exposes the lines of a file as properties.
 */
public abstract class PropertyFileConfig extends FileBackedStringList {

	//~ Instance fields ===========================================================================================
	
	protected Properties properties;

	//~ Constructors ==============================================================================================
	
	public PropertyFileConfig(boolean cache, boolean deleteOnExit) {
		// super must finish first so that data is filled before loadProperties reads it.
		super(cache, true, deleteOnExit);
		loadProperties();
	}
	
	//~ Methods ===================================================================================================

	private void loadProperties() {
		// With no data, properties is left as it was, so it stays null after construction and
		// every lookup returns null.
		if (data == null) {
			return;
		}
		
		properties = new Properties();
		StringBuffer sb = new StringBuffer();
		for (String line: data) {
			// Joining the lines with line separators lets Properties.load see the original line
			// structure, including comments and continuation lines.
			sb.append(line).append(CommonUtil.LINE_SEPARATOR);
		}
		try {
			properties.load(FileUtils.toReader(sb.toString()));
		} catch (IOException e) {
			// On failure the file is logged, and properties keeps whatever Properties.load had
			// read before the exception.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(getFile()).toString());
		}
	}

	/*
	 * Convenience for "lookupProperty(property)" with a default value
	 * */
	public String getPropertyOrDefault(String name, String defaultValue) {
		String returnValue = lookupProperty(name);
		// Only a missing key, or no properties at all, falls back to the default; a key whose
		// value is empty returns the empty string.
		if (returnValue == null) {
			return defaultValue;
		}
		return returnValue;
	}

	/**
	 * readIfNecessary is called on every lookup, and when it returns true the properties are
	 * rebuilt from the reread lines before the key is read.
	 */
	public String lookupProperty(String property) {
		// Make sure the most recent values are there
		if (readIfNecessary()) {
			loadProperties();
		}
		if (properties != null) {
			return properties.getProperty(property);
		}
		return null;
	}

}
