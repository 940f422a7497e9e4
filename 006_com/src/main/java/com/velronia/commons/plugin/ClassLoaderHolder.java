/*
 * Loads plugin classes through one lazily created class loader, reached through the single
 * instance from getInstance. The first loadClass call builds the loader from the file's URL, with
 * the system class loader as parent, and then loads and initializes the named class through it.
 */
package com.velronia.commons.plugin;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import unnamed.StringDecoder;

public class ClassLoaderHolder {

	private static ClassLoaderHolder instance = null;
	private ClassLoader loader;
	
	public void initLoader(File file) throws MalformedURLException {
		URL[] url = new URL[]{file.toURI().toURL()};
		if (url == null || url.length == 0) {
			loader = this.getClass().getClassLoader();
		}
		else {
			loader = new URLClassLoader(url, ClassLoader.getSystemClassLoader());
		}
	}
	
	/**
	 * The loader is kept after it is first built, so later calls do not use their file argument. A
	 * file that cannot become a URL is logged and gives null.
	 */
	public Class<Plugin> loadClass(String className, File file) throws ClassNotFoundException {

		if (loader == null) {
			try {
				initLoader(file);
			} catch (MalformedURLException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + className + StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
				return null;
			}
		}
		
		if (loader == null) {
			throw new ClassNotFoundException(StringDecoder.decode("") + className + StringDecoder.decode(""));
		}
		
		return (Class<Plugin>) Class.forName(className, true, loader);
	}
	
	private ClassLoaderHolder() {		
	}

	public static ClassLoaderHolder getInstance() {
		if (instance == null) {
			instance = new ClassLoaderHolder();
		}
		return instance;
	}
}
