package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.TaskScheduler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * A properties file whose entries are loaded into the system properties.
 */
public class SystemPropertiesFile {

	/**
	 * Return the date the properties file was last loaded into system properties
	 * 
	 * @return The date the properties file was last loaded into system properties
	 */
	public String getLastLoadDate() {
		
		String toReturn = "";
		
		try {
		
			long lm = Long.parseLong(System.getProperty(lastLoadKey, ""));
			toReturn = TGlob.formatDate(lm);
			
		} catch (Throwable t) {
			
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
			
		}
		return toReturn;
		
	}
	/**
	 * Sets a property in the properties file to a given value, and optionally in the system properties
	 * 
	 * @param name The name of the property that needs to be updated
	 * @param value The designated value for the property
	 * @param updateSystem If this is true, the <code>value</code> is set in the system properties
	 * @return TRUE = success, FALSE otherwise
	 */
	public boolean setProperty(String name, String value, boolean updateSystem) {

		Properties props = new Properties();
	
		// Load the file
		if (propertiesFileExists()) {
			
			try {
				
				InputStream is = new BufferedInputStream(new FileInputStream(propertiesFile));
				props.load(is);
				is.close();
				
			} catch (Throwable t) {
				
				LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
				return false;
				
			}
			
		}

		props.setProperty(name, value);
		
		// Also update system properties
		if (updateSystem) {
			
			System.setProperty(name, value);
			
		}

		// Write the properties file back
		try {
			
			OutputStream oos = new FileOutputStream(propertiesFile);
			props.store(oos, StringDecoder.decode(""));
			oos.close();
			
		} catch (Throwable t) {
			
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
			return false;
		}
		
		return true;
		
	}
	
	public boolean reloadIfModified() {
		
		if (!isModified()) {
			
			return false;
			
		}
		
		loadProperties();
		return true;
		
	}
	
	/**
	 * Initializes the properties configurater by loading the properties file into <code>System.properties</code>
	 * object.
	 * <p>
	 * Note that if a properties file is simply not available there is no error. This is just an optional
	 * mechanism to config the system. However, if the file exists, then this method would attempt to load it and
	 * log a message if there is an error.</p>
	 */
	public void initialize() {
		
		if (!propertiesFileExists()) {
            
            File f = new File("", "" + StringDecoder.decode(""));
            if (f.exists()) {
            	
                LoggingFW.log(30000, this, StringDecoder.decode(""));
                
            }
            return;
		}
		
		loadProperties();
	}
	
	/**
	 * Returns true if the properties file exists
	 * 
	 * @return If the properties file exists
	 */
	public boolean propertiesFileExists() {
		
		return propertiesFile.exists();
		
	}

	/**
	 * Sets the properties file
	 * @param f The properties file
	 */
	public static void setPropertiesFile(File f) {
		
		propertiesFile = f;
		
	}

	private boolean isModified() {
		
		if (!propertiesFile.exists()) {
			
			return false;
			
		}
		
		try {
			
			long lm = Long.parseLong(System.getProperty(lastLoadKey, ""));
			long firm = propertiesFile.lastModified();
			if (firm > lm) {
				
				return true;
				
			}
			return false;
			
		} catch (Throwable t) {
			
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
			return false;
			
		}
		
	}

	/**
	 * Reads a property from the properties file
	 * @param name The name of the property
	 * @return The value of the property, or null if the file is missing or cannot be read
	 */
	public String getProperty(String name) {

		Properties props = new Properties();
		
		// Load the file
		if (propertiesFileExists()) {
			
			try {
				
				InputStream is = new BufferedInputStream(new FileInputStream(propertiesFile));
				props.load(is);
				is.close();
				
			} catch (Throwable t) {
				
				LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage());
				return null;
				
			}

			return props.getProperty(name);
		}

		return null;
		
	}

	/**
	 * Return the properties file
	 * @return The properties file
	 */
	public static File getPropertiesFile() {
		
		return propertiesFile;
		
	}
	
	public void scheduleReload() {
		
		ScheduledTask st = new ScheduledTask() {

			@Override
			public void runScheduledTask(boolean finalRun) {

				reloadIfModified();
				
			}

			@Override
			public String getScheduledTaskName() {

				return StringDecoder.decode("");
				
			}
			
		};
		
		TaskScheduler.getInstance().addTask(st);
		
	}
	
	/* **************************************************************************
	 * Private Methods
	 */
	
	private void loadProperties() {
		
		try {
			
			InputStream is = new BufferedInputStream(new FileInputStream(propertiesFile));
			System.getProperties().load(is);
			is.close();
			
			System.setProperty(lastLoadKey, "" + System.currentTimeMillis());
		} catch (IOException e) {
			
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			
		}
		
	}

	/* *********************************
	 * Static Vars
	 * *********************************
	 */
	
	private static File propertiesFile = new File("", StringDecoder.decode(""));
	
	/* *********************************
	 * Static Var [ Helpers ]
	 * *********************************
	 */
	
	private static String lastLoadKey = "";
	
}
