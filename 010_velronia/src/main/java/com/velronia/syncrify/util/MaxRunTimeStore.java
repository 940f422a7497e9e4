/*
 * Keeps an optional maximum run time for each backup set in a properties file named after the set
 * with a .conf extension, inside the user's repository path. Reads give -1 when the file is
 * missing, cannot be read or holds no integer under the key. Writes load the existing properties,
 * set or remove the key, then delete the file and write it again only if any properties remain.
 * Callers share one lazily created instance.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.users.DefaultUserHolder;

import unnamed.StringDecoder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class MaxRunTimeStore {
	private static MaxRunTimeStore instance = null;
	private static final String MAX_RUN_TIME_KEY="maxRunTime";
	private static final String CONF_EXTENSION = ".conf";

	public static MaxRunTimeStore getInstance() {
		if (instance == null) {
			instance = new MaxRunTimeStore();
		}
		return instance;
	}

	private MaxRunTimeStore() {
	}

	private File getConfigFile(DefaultUserHolder user, String backupSet) {
		return new File(user.getRepositoryPath(), backupSet + CONF_EXTENSION);
	}

	/**
	 * Returns the maximum allowed run time for this repository and user, if it is configured. 
	 * @param user
	 * @param backupSet
	 * @return -1, if not configured
	 */
	public int getMaxRunTime(DefaultUserHolder user, String backupSet) {
		Properties config;
		File configFile;
		if (!(configFile=getConfigFile(user, backupSet)).exists()){
			return -1;
		}
		
		try {
			config = loadProperties(configFile);
			// A missing key yields the empty default, which parseInt rejects, so an absent value
			// also ends in the NumberFormatException branch and returns -1.
			return Integer.parseInt(config.getProperty(MAX_RUN_TIME_KEY, ""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + user.getLogin() + StringDecoder.decode("") +
					backupSet + StringDecoder.decode("") + e.getMessage());
		} catch (NumberFormatException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + configFile + StringDecoder.decode(""));
		}
		
		return -1;
				
	}

	/**
	 * 
	 * @param user
	 * @param backupSet
	 * @param maxRunTime Use -1 for reset. Use positive values for setting and overwriting 
	 * @throws IOException
	 */
	public synchronized void setMaxRunTime(DefaultUserHolder user, String backupSet, int maxRunTime) throws IOException {
		Properties config;
		OutputStream os;
		
		File configFile = getConfigFile(user, backupSet); 
		config = loadProperties(configFile);
		// Only -1 clears the key; any other value, including zero or other negatives, is stored as
		// given.
		if ( maxRunTime == -1){
			config.remove(MAX_RUN_TIME_KEY);
		}else{
			config.setProperty(MAX_RUN_TIME_KEY, maxRunTime + "");
		}
		
		// Deleting before the size check means a file left with no properties is removed, not
		// rewritten empty; other keys survive because they were loaded first.
		configFile.delete();
		if (config.size()==0){
			return;
		}

		os = new FileOutputStream(configFile);
		config.store(os, StringDecoder.decode(""));
		os.close();

	}

	private Properties loadProperties(File file) throws IOException {
		Properties properties = new Properties();
		// A missing file gives empty properties, so the first call to setMaxRunTime starts a new
		// file.
		if (file.exists()) {
			BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
			properties.load(bufferedInputStream);
			bufferedInputStream.close();
		}
		return properties;
	}
}
