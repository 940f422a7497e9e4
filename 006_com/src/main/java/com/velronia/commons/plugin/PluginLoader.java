package com.velronia.commons.plugin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.InputStream;

import unnamed.StringDecoder;

public class PluginLoader {

	private static PluginLoader instance = null;
	private static final String EMPTY = "";
	
	/**
	 * Returns the shared instance, creating it on first use.
	 *
	 * @return the plugin loader
	 */
	public static PluginLoader getInstance() {
		if (instance == null) {
			instance = new PluginLoader();
		}
		return instance;
	}
	
	/**
	 * Instantiates the named plugin class, from the archive file when it exists, and passes
	 * the given data to it.
	 * @param name of class
	 * @return an instance of a Plugin, or null on failure
	 */
	private Plugin instantiate(String name, File archiveFile, InputStream bytes) {

		try {

			Plugin loadedClass = null;
			
			if (archiveFile != null && archiveFile.exists()) {	
				loadedClass = (Plugin) ClassLoaderHolder.getInstance().loadClass(name, archiveFile).newInstance();
			} else {
				loadedClass = (Plugin)Class.forName(name).newInstance();
			}

			LoggingFW.log(10000, EMPTY, StringDecoder.decode(""));
			if (loadedClass != null) {
				try {
					loadedClass.process(bytes);
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
					return null;
				}
			}
			
			return loadedClass;
			
		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + name + StringDecoder.decode("") + e.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} 

		// if failed to load!
		return null;
	}
	
	/**
	 * Loads and returns a plugin, passing it the given data. Depending on a system property,
	 * the implementation is loaded either from an archive file or from the classpath.
	 */
	public Plugin load(String className) {

		File pluginFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
			
			if (!pluginFile.exists()) {
				if (System.getProperty(StringDecoder.decode("")) != null) {
					pluginFile = new File(System.getProperty(StringDecoder.decode("")));
				}
			} 
			
			if (!pluginFile.exists() && System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return null;
			}

			InputStream bytes = FileUtils.toInputStream(className);
			return instantiate(StringDecoder.decode(""), pluginFile, bytes);
		}	
		
		InputStream bytes = FileUtils.toInputStream(className);
		return instantiate(StringDecoder.decode(""), (File)null, bytes);
	}
	
	/**
	 * Private constructor. It forces the caller to use the getInstance() method.
	 */
	private PluginLoader() {
	}	
}
