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
 * This class reads in a properties file and, when setting a value, loads the 
 * existing file first so that values already stored in it are kept. 
 *     
 * Use the following method calls:
 * <p>
 * 1. Set the config file name before using the object:
 *    <pre>AppConfig2.setConfigFile(getConfigFile());</pre>
 * 2. Load the config in your main() using the following:
 *    <pre>new AppConfig2().loadConfig();</pre>
 * 3. Set additional properties using the following:
 *    <pre>new AppConfig2().setValue(SOME_CONSTANT_STRING, someValuetoBeSet, false);</pre>
 * <p> 
 * Values can be read back using getValue (key), and the load time using getLastModifiedText ().
 * This class only manages one configuration file.
 * <p> 
 * In addition to file based loading and saving, the class also keeps a time stamp in 
 * the system properties under the name given by <code>timestampKey</code> variable. The 
 * time stamp can be read back using getLastModifiedText ()
 */
public class AppConfig2 {
	private static File configFile      = new File ("", StringDecoder.decode(""));   //$NON-NLS-1$ //$NON-NLS-2$

	static private String  timestampKey  = ""; //$NON-NLS-1$

	public AppConfig2() {
		// Do nothing
	}
	
	public void loadConfig () {
		if (!configFileExists()) {
			File file = new File ("", StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			if (file.exists()) {
				LoggingFW.log(30000, this, StringDecoder.decode(""));  //$NON-NLS-1$
			}
			return;
		}
		loadProperties();
	}
	
	private void loadProperties() {
		try {
			InputStream is = new BufferedInputStream (new FileInputStream (configFile));
			System.getProperties().load(is); 
			is.close();
			System.setProperty(timestampKey, "" + System.currentTimeMillis()); //$NON-NLS-1$
		} catch (IOException e) {
			LoggingFW.log (40000, this, StringDecoder.decode("")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Returns the name AND LOCATION of the configuration file. 
	 * @return the configuration file
	 */
	public static File getConfigFile () {
		return configFile;
	}
	
	public String getValue (String key) {
		// The values might have changed since the last access, so the file is loaded again.
		
		Properties p = new Properties ();
		if (!configFileExists()) {
			return null;
		}

		try {
			InputStream is = new BufferedInputStream (new FileInputStream (configFile));
			p.load(is);
			is.close();
		} catch (Throwable e) {
			LoggingFW.log (40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("")+e.getMessage());  //$NON-NLS-1$
			return null;
		}
		return p.getProperty(key);
	}
	
	private boolean isModifiedSinceLoad () {
		if (!configFile.exists()) 
			return false;
		
		try {
			long timestampInStore = Long.parseLong(System.getProperty(timestampKey, ""));  //$NON-NLS-1$
			if (configFile.lastModified() > timestampInStore) {				
				return true;
			}
		} catch(Throwable thr) {
			LoggingFW.log (40000, this, StringDecoder.decode("")+thr.getMessage());  //$NON-NLS-1$
			return false;
		}
		
		return false;
	}
	
	/**
	 * 
	 * @return <code>true</code> if the file was reloaded
	 */
	public boolean reloadIfModified () {
		if (!isModifiedSinceLoad()) return false;
		loadProperties();
		return true;
	}
	
	/**
	 * @param key
	 * @param value
	 * @param addToSystemProperties if <code>true</code> the given key-value pair is also added as a system property
	 * @return <code>true</code> if the configuration file was saved
	 */
	public boolean setValue (String key, String value, boolean addToSystemProperties) {
		Properties p = new Properties ();
		InputStream is = null;
		OutputStream os = null;
		
		if (configFileExists()) {
			try {
				is = new BufferedInputStream (new FileInputStream (configFile));
				p.load(is);
				is.close();
			} catch (Throwable e) {
				LoggingFW.log (40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("")+e.getMessage());  //$NON-NLS-1$
				return false;
			}
		}
		
		p.setProperty(key, value);
		if (addToSystemProperties)
			System.setProperty(key, value);
		
		try {
			os = new FileOutputStream (configFile);
			p.store(os, StringDecoder.decode(""));   //$NON-NLS-1$
			os.close();
		} catch (Throwable e) {
			LoggingFW.log (40000, this, StringDecoder.decode("") + e.getClass().getName() +  StringDecoder.decode("")+e.getMessage());  //$NON-NLS-1$
			return false;
		}
		return true;
	}
	
	public boolean configFileExists () { 
		return configFile.exists();
	}

	public String getLastModifiedText () {
		try {
			long lastModified = Long.parseLong(System.getProperty(timestampKey, ""));  //$NON-NLS-1$
			return FileUtil.formatTimestamp(lastModified);
		} catch(Throwable thr) {
			LoggingFW.log (40000, this, StringDecoder.decode("")+thr.getMessage());  //$NON-NLS-1$			
			return "";
		}	
	}
	
	/** 
	 * Create a task in the task scheduler to check for config file modification regularly
	 * and reload when the configuration file changes. 
	 */
	public void scheduleReload () {
		ScheduledTask sTask = new ScheduledTask() {
			@Override
			public void runScheduledTask(boolean immediate) {
				AppConfig2.this.reloadIfModified ();
			}
			@Override
			public String getScheduledTaskName() {
				return StringDecoder.decode(""); //$NON-NLS-1$
			}				
		};
		TaskScheduler.getInstance().addTask(sTask);
	}
	
	public static void setConfigFile (File pConfigFile) {
		configFile = pConfigFile;
	}
}
