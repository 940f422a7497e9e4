/*
 * Creates plugin instances from a class name, loading the class through PluginClassLoader from a
 * file when that route is selected and the file exists, otherwise from the default class path. The
 * type string becomes the stream handed to the new plugin, and a plugin whose setup throws
 * VelroniaException is discarded. Every failure is logged and returned as null.
 */
package com.velronia.commons.plugin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.InputStream;

public class PluginFactory {

	private static final String EMPTY = "";

	private static PluginFactory instance = null;

	private PluginFactory() {}

	/**
	 * <p>Returns the shared factory instance, creating it on first use.</p>
	 * @return the factory
	 */
	public static PluginFactory getInstance() {
		if (instance == null) {
			instance = new PluginFactory();
		}
		return instance;
	}

	/**
	 * <p>Method loadPlugin returns the plugin instance</p>
	 * @param type Value from which the license stream for the plugin is built
	 * @return The plugin instance, or null if it could not be created
	 */
	public Plugin loadPlugin(String type) {

		File file = new File(unnamed.G.L(""), unnamed.G.L(""));
		// A system property chooses between the file-based and class-path routes; the file starts
		// at a fixed location and can be redirected by another property.
		if (System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L(""))) {

			if (!file.exists() && System.getProperty(unnamed.G.L("")) != null) {
				file = new File(System.getProperty(unnamed.G.L("")));
			}

			// A missing file only stops here when a further property matches; otherwise
			// instantiatePlugin falls back to Class.forName.
			if (!file.exists() && System.getProperty(unnamed.G.L(""), unnamed.G.L("")).equalsIgnoreCase(unnamed.G.L(""))) {
				LoggingFW.log(40000, this, unnamed.G.L(""));
				return null;
			}

			return instantiatePlugin(unnamed.G.L(""), file, FileUtil.toInputStream(type));

		} else {
			return instantiatePlugin(unnamed.G.L(""), null, FileUtil.toInputStream(type));
		}
	}

	private Plugin instantiatePlugin(String cls, File file, InputStream licenseStream) {
	    
		// Reflection errors are each logged with their message and end in null.
		try {
			Plugin plugin = null;
			if (file != null && file.exists()) {
				Class loadClass = PluginClassLoader.getInstance().loadPluginClass(cls, file);
				plugin = (Plugin) loadClass.newInstance();
			} else {
				plugin = (Plugin) Class.forName(cls).newInstance();
			}

			LoggingFW.log(10000, EMPTY, unnamed.G.L(""));
			if (plugin != null)
				try {
					plugin.process(licenseStream);
					return plugin;
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
					return null;
				}
			return plugin;		// Not reached

		} catch (ClassNotFoundException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + cls + unnamed.G.L("") + e.getMessage());
		} catch (InstantiationException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		} catch (IllegalAccessException e) {
			LoggingFW.log(40000, this, unnamed.G.L("") + e.getMessage());
		}
		return null;
	}
}
