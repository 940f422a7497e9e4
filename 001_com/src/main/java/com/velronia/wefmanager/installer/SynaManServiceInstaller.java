/*
 * Installs, uninstalls or prints the install or uninstall command line for a Windows service,
 * picking the action from the first command-line argument. main builds one instance, loads its
 * properties from a file, then calls inherited WindowsServiceInstaller operations. The overridden
 * getters below each read the shared properties field, falling back to a default when a key is
 * absent. loadProperties must run before any getter, since properties stays null until then.
 */
package com.velronia.wefmanager.installer;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.WindowsServiceInstaller;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

public class SynaManServiceInstaller extends WindowsServiceInstaller {
	
	/**
	 * Null until loadProperties runs, and empty if the file is missing or could not be read, in
	 * which case every getter returns its default.
	 */
	private Properties properties;
	
	@Override
	protected String getServiceName() {
		return properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@Override
	protected String getServiceExeFileName() {
		return properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	@Override
	protected String getLogPath() {
		return new File(properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))).getAbsolutePath();
	}

	@Override
	protected String getStopClass() {
		return "";
	}

	@Override
	protected void ensureJARFileExists() {}
	
	@Override
	protected String buildOptionsString(String newOptions) {
		return buildOptionsString(newOptions, properties);
	}

	@Override
	protected String getStartClass() {
		return "";
	}

	/**
	 * Joins the absolute paths of the library folder's files whose lower-cased names end with a
	 * decoded suffix, with a decoded separator between them, e.g. matching files a and b give "a",
	 * separator, "b". Returns an empty string, after logging at level 40000, when the folder is
	 * missing or cannot be listed.
	 */
	@Override
	protected String getClassPathForLoader() throws VelroniaException {
		File libDir = new File(properties.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if (! libDir.exists()) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + libDir.getAbsolutePath() + StringDecoder.decode(""));
			return "";
		}

		// listFiles returns null when the path is not a directory or cannot be read.
		File[] files = libDir.listFiles();
		if (files == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return "";
		}
		
		StringBuffer classPath = new StringBuffer();
		for (int i = 0; i < files.length; i++) {
			if (files[i].getName().toLowerCase().endsWith(StringDecoder.decode(""))) {
				String absPath = files[i].getAbsolutePath();
				// The separator goes only between entries, so the result never starts with one.
				if (classPath.length() == 0) {
					classPath.append(absPath);
				} else {
					classPath.append(StringDecoder.decode("")).append(absPath);
				}
			}
		}
		return classPath.toString();
	}

	@Override
	protected String getServiceDescription() {
		return properties.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}
	
	public static void main(String[] args) {
		// With no arguments, prints a message and returns before any properties are loaded.
		if (args.length == 0) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		
		SynaManServiceInstaller wi = new SynaManServiceInstaller();
		wi.loadProperties();
		try {
			// The four options are matched case-insensitively, and an argument matching none of
			// them does nothing.
			if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				wi.installService(true);
				return;
			} else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				wi.uninstallService();
				return;
			} else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				StringBuffer sb = new StringBuffer();
				wi.buildCommandLineForInstall(sb, StringDecoder.decode(""));
				System.out.println(sb.toString());
				return;
			} else if (args[0].equalsIgnoreCase(StringDecoder.decode(""))) {
				StringBuffer sb = new StringBuffer();
				wi.buildCommandLineForUninstall(sb, StringDecoder.decode(""));
				System.out.println(sb.toString());
				return;
			}
		} catch (Throwable t) {
			// Any failure is logged with its message rather than rethrown, so main returns
			// normally.
			LoggingFW.log(40000, StringDecoder.decode(""), t.getMessage(), t);
			return;
		}
	}
	
	/**
	 * Loads properties
	 */
	private void loadProperties() {
		properties = new Properties();
		File propFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		if (! propFile.exists()) {
			return;
		}
		
		try {
			FileReader fr = new FileReader(propFile);
			// A read error is logged, and the properties field keeps whatever had loaded so far.
			properties.load(fr);
			fr.close();
		} catch (IOException ioe) {
			LoggingFW.log(40000, this, ioe.getMessage());
		}
	}
	
}
