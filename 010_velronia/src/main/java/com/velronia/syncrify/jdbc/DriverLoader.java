package com.velronia.syncrify.jdbc;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileFilterRules;
import unnamed.StringDecoder;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;

/**
 * Automatically loads any extra JDBC drivers present in a predefined location.
 * 
 *
 */

public class DriverLoader {
	
	private int fileCount = 0;
	private static DriverLoader instance = null;
	private URLClassLoader classLoader;
	
	/**
	 * Private constructor 
	 */
	private DriverLoader() {
		loadDriverJars();
	}
	
	
	/**
	 * Loads the driver class with the given name through the driver class loader
	 */
	@SuppressWarnings("unchecked")
	public Class<Driver> loadDriver(String driverName) throws ClassNotFoundException{
		if (classLoader ==null) {
			throw new ClassNotFoundException(StringDecoder.decode("")+ driverName + StringDecoder.decode(""));
		}
		Class<?> clazz = Class.forName(driverName, true, classLoader);
		return (Class<Driver>) clazz;
	}
	
	/**
	 * Returns the class loader
	 * @return ClassLoder
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	/**
	 * Returns the directory where driver files are expected to be
	 * @return File
	 */
	public static File getDriverDirectory() {
		
		return new File(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
	}
	
	/**
	 * Returns the number of driver files loaded
	 * @return the number of driver files
	 */
	public int getFileCount() {
		
		return this.fileCount;
	}
	
	/**
	 * Singleton accessor
	 * @return the Driver Loader
	 */
	public static DriverLoader getInstance() {
		if (instance == null) {
			instance = new DriverLoader();
		}
		return instance;
	}
	
	/**
	 * Scans the driver directory and returns the URLs of all the files accepted by the filter
	 * @return URL[]
	 */
	private URL[] collectDriverUrls() {
		
		File directory  = getDriverDirectory();
		if (!directory.exists()) {
			return null;
		}
		
		FileFilterRules fileFilter = new FileFilterRules();
		fileFilter.addInclude(StringDecoder.decode(""));
		
		File files[] = directory.listFiles(fileFilter);
		if (files == null || files.length == 0) {
			return null;
		}
		
		URL urls[] = new URL[files.length];
		
		for(int i=0; i < files.length; i++) {
			try {
				urls[i] = files[i].toURI().toURL();
				this.fileCount++;
			} catch (MalformedURLException ex) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + ex.getMessage());
				this.fileCount = 0; // all files are rejected
				return null;
			}
		}	
		return urls;
	}

	
	public void loadDriverJars() {
		
		URL[] urls = collectDriverUrls();
		if (urls == null || urls.length == 0) {
			return;
		}
		
		this.classLoader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
	}
}
