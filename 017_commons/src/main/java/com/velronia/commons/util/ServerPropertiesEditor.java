package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 
 * The class reads values from the server.properties file and loads them into the
 * system level property file. From inside the code, System.getProperty() can be
 * used to get a property that's defined in the server.properties file. 
 *
 */
public class ServerPropertiesEditor {

	/**
	 * Relative to the working directory. The field is static, so every instance shares it, and
	 * setPropertyFile affects all of them.
	 */
	private static File serverPropFile = new File("config", "server.properties");

	/**
	 * System property holding the epoch-millisecond time of the last successful load. It is also
	 * the baseline for reload checks.
	 */
	private static String SP_LAST_LOADED_ON = "sp.last.loaded.on";

	public static File getServerPropFile() {
		return serverPropFile;
	}

	public static void setPropertyFile(File propFile) {
		serverPropFile = propFile;
	}

	/**
	 * Gets the existence of the file represented by this object
	 * @return true if file exists
	 */
	public boolean exists() {
		return serverPropFile.exists();
	}

	/**
	 * Returns the date and time when server.properties was last read in.
	 */
	public String getLastRead() {
		// If no load has happened, the value is 0 and formats as the epoch start. An unparseable
		// value returns "ERROR".
		try {
			long lastReadOn = Long.parseLong(System.getProperty(SP_LAST_LOADED_ON, "0"));
			return TGlob.formatDate(lastReadOn);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, "Last read value for server.properties is invalid. " + t.getMessage());
			return "ERROR";
		}
	}

	/**
	 * Returns value of the property given its name
	 * @param name Name of the property
	 * @return Value of the property, returns null if not found
	 */
	public String getProperty(String name) {
		// Reads the file fresh on every call, not System properties. A value set only in memory is
		// therefore not seen here.
		Properties props = new Properties();

		if (exists()) {
			try {
				InputStream fis = new BufferedInputStream(new FileInputStream(serverPropFile));
				props.load(fis);
				fis.close();
			} catch (Throwable e) {
				// Couldn't read, we won't continue, something is wrong
				LoggingFW.log(40000, this, "Unable to read data from server.properties file. Cannot set new property. " + e.getClass().getName() + " - " + e.getMessage());
				return null;
			}
			
			return props.getProperty(name);
		} else
			return null;
	}

	/**
	 * 
	 * Checks whether server.properties file needs to be reloaded or not.
	 * 
	 * @return true if reload is required
	 */
	private boolean isReloadRequired() {

		if (!serverPropFile.exists())
			return false;

		try {
			// A reload is needed when the file's modification time is newer than the last load. If
			// nothing was ever loaded, the baseline is 0, so any existing file counts as newer.
			long lastReadOn = Long.parseLong(System.getProperty(SP_LAST_LOADED_ON, "0"));
			if (serverPropFile.lastModified() > lastReadOn)
				return true;
			return false;
		} catch (Throwable t) {
			LoggingFW.log(40000, this, "Unable to check if reload is required for server.properties file. Error: " + t.getMessage());
			return false;
		}
	}

	/**
	 * Loads user data from server.properties
	 */
	public void load() {
		// If the file is missing, nothing is loaded and the last-loaded time stays unchanged.
		if (!exists()) {

			// Let's give warning of possible wrong file found
			File wrongFile = new File("config", "server.properties.txt");
			if (wrongFile.exists()) // Check if user has created the wrong file
				LoggingFW.log(30000, this, "WARNING: A file server.properties.txt was found instead of server.properties.");

			return;
		}

		loadData();
	}

	private void loadData() {
		try {
			InputStream fis = new BufferedInputStream(new FileInputStream(serverPropFile));
			// Loads onto the System properties. Keys in the file overwrite existing values. Keys
			// absent from the file, including ones since removed from it, keep their current
			// values.
			System.getProperties().load(fis);
			fis.close();

			// Set only after a successful read. After a failure the old time remains, so the next
			// reload check tries again.
			System.setProperty(SP_LAST_LOADED_ON, "" + System.currentTimeMillis());
		} catch (IOException e) {
			LoggingFW.log(40000, this, "Unable to read data from server.properties file");
		}
	}

	/**
	 * 
	 * If the server.properties file has changed since the last read, then this 
	 * method reads the server.properties file and refreshes the values in the 
	 * System properties.
	 * 
	 * @return true if server.properties file was reloaded.
	 */
	public boolean reload() {

		if (!isReloadRequired())
			return false;

		loadData();
		return true;
	}

	/**
	 * 
	 * Reloads the server.properties file periodically. It registers a task with 
	 * ScheduledTaskManager to do so.
	 * 
	 */
	public void reloadPeriodically() {

		// The programTerminating flag is ignored; each run only reloads when the file has changed.
		ScheduledTask reloadTask = new ScheduledTask() {
			public void runScheduledTask(boolean programTerminating) {
				reload();
			}
			public String getScheduledTaskName() {
				return "Server.properties reloader";
			}
		};
		ScheduledTaskManager.getInstance().register(reloadTask);
	}

	/**
	 * Sets the value of the property given its name
	 * @param name Name of the property
	 * @param value Value of the property
	 * @param setInMemory Sets the property value in memory if true; else it only writes to the file
	 * @return Whether or not the operation was successful
	 */
	public boolean setProperty(String name, String value, boolean setInMemory) {
		// Rewrites the whole file. If the file exists but cannot be read, it returns false without
		// writing, so existing entries are not replaced by this single one. A missing file is
		// created holding only this property. Properties.store does not keep the file's original
		// comments or key order.
		Properties props = new Properties();

		if (exists()) {
			try {
				InputStream fis = new BufferedInputStream(new FileInputStream(serverPropFile));
				props.load(fis);
				fis.close();
			} catch (Throwable e) {
				// Couldn't read, we won't continue, something is wrong
				LoggingFW.log(40000, this, "Unable to read data from server.properties file. Cannot set new property. " + e.getClass().getName() + " - " + e.getMessage());
				return false;
			}
		}

		props.setProperty(name, value);

		// Set before the write, so the in-memory value remains even if the write fails.
		if (setInMemory)
			System.setProperty(name, value);

		// Write the file back.
		try {
			OutputStream out = new FileOutputStream(serverPropFile);
			props.store(out, "Configuration file.");
			out.close();
		} catch (Throwable e) {
			// Couldn't save properties file, we won't continue, something is wrong
			LoggingFW.log(40000, this, "Unable to save server.properties file. " + e.getClass().getName() + " - " + e.getMessage());
			return false;
		}

		return true;
	}
}
