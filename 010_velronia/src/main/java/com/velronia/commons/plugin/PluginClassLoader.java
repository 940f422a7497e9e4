/*
 * Loads plugin classes through a single URLClassLoader built on first use from the given file's
 * URL, with the system class loader as parent. The shared instance keeps that loader, so the
 * jarDirectory of later calls is ignored once the loader exists.
 */
package com.velronia.commons.plugin;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * <p>The PluginClassLoader loads plugin classes from a given location
 * through its own class loader.</p>
 */
public class PluginClassLoader {

    private ClassLoader loader;

    @SuppressWarnings("unchecked")
	public Class<Plugin> loadClass(String className, File jarDirectory) throws ClassNotFoundException
    {
		// Only the first call builds the loader; a malformed URL is logged and yields null rather
		// than an exception.
		if(loader == null)
		{
			try {
				createLoader(jarDirectory);
			} catch (MalformedURLException e) {
				LoggingFW.log(40000, this, unnamed.G.L("") + className + unnamed.G.L("") + jarDirectory + unnamed.G.L("") + e.getMessage());
				return null;
		    }
		}

		if (loader == null) {
			throw new ClassNotFoundException(unnamed.G.L("") + className + unnamed.G.L(""));
		}

		// Runs static initializers; the cast is unchecked, so the Plugin type is not verified
		// here.
		Class<Plugin> c = (Class<Plugin>) Class.forName(className, true, loader);
	
		return c;
    }

    private static PluginClassLoader instance = null;

    public static PluginClassLoader getInstance()
    {
		if (instance == null) {
			instance = new PluginClassLoader();
		}
		return instance;
    }

    private PluginClassLoader(){}

    public void createLoader(File protoFile) throws MalformedURLException
    {
		URL urls[] = new URL[1];
		urls[0] = protoFile.toURI().toURL();

		if(urls != null && urls.length != 0){
			loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
		}else{
			loader = getClass().getClassLoader();    
		}
	}
}
