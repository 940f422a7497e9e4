package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Properties;

/**
 * A live, modifiable, file whose contents are loaded as a property file.
 * 
 */
public abstract class LivePropertyFile extends LiveFile {

	protected Properties properties;

	/**
	 * Initializes the class
	 * 
	 * @param duplicatesAllowed true if duplicates are allowed
	 * @param createDummyIfMissing should a file be created if one does not exist
	 */
	public LivePropertyFile(boolean duplicatesAllowed, boolean createDummyIfMissing) {
		// Case sensitivity is forced on, so property keys and values keep their case.
		super(duplicatesAllowed, true, createDummyIfMissing);
		// This runs after the superclass constructor has already filled data, so properties are
		// ready immediately.
		loadProperties();
	}

	/**
	 * Returns the property value for the specified key, null if one is not found
	 * 
	 * @param property key to search for
	 * @return property value for the specified key, null if one is not found
	 */
	public String getPropertyValue(String property) {

		// If the file has been refreshed then load the properties
		if (readIfNecessary())
			loadProperties();

		// Return the property if there is one
		if (properties != null) {
			return properties.getProperty(property);
		}
		return null;
	}

	/**
	 * Loads the properties from the file that was earlier read into "data"
	 */
	private void loadProperties() {

		// Exit if there is no data
		if (data == null)
			return;

		// Load up the properties
		properties = new Properties();
		StringBuffer buffer = new StringBuffer();
		// The lines are joined back into text so that Properties.load applies the usual
		// property-file syntax, including # comments.
		for (String oneLine : data) {
			buffer.append(oneLine).append(TGlob.LINE_SEP);
		}

		try {
			properties.load(TGlob.strToInputStream(buffer.toString()));
		} catch (IOException e) {
			// On failure the properties object stays empty, and lookups return null.
			LoggingFW.log(40000, this, "Unable to read properties from: " + getFile());
		}
	}

	public String getPropertyValue(String property, String defaultValue) {
		String buffer = getPropertyValue(property);
		// Only a missing key falls back to the default. An empty value is returned as is.
		if (buffer == null) {
			return defaultValue;
		} else {
			return buffer;
		}
	}
}
