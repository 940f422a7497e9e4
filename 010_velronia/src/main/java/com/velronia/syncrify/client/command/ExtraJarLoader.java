/*
 * Builds one class loader over matching files in a directory named by a system property, with the
 * system loader as parent, and sets it as the current thread's context loader. getInstance creates
 * the single instance, whose constructor runs initLoader. loadClass then resolves and initializes
 * classes through that loader, and fails while no loader exists.
 */
package com.velronia.syncrify.client.command;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

public class ExtraJarLoader {
	private URLClassLoader loader;
	private static ExtraJarLoader instance			= null;
	private int jarCount 							= 0;

	private ExtraJarLoader() {
		initLoader();
	}

	public int getJarCount() {
		return this.jarCount;
	}

	public ClassLoader getClassLoader() {
		return loader;
	}

	public Class<ClientDelegate> loadClass(String className) throws ClassNotFoundException {

		// loader stays null when the directory is missing or empty, when no file matched, or when
		// a URL failed, so callers get ClassNotFoundException here.
		if (this.loader == null) {
			throw new ClassNotFoundException(
					StringDecoder.decode("")
					+ className
					+ StringDecoder.decode(""));
		}
		return (Class<ClientDelegate>) Class.forName(className, true, loader);
	}

	
	private URL[] getJarUrls() {

		File directory = getJarDirectory();
		if (directory.exists()) {
			File files[] = directory.listFiles();
			if (files == null || files.length == 0) {
				return null;
			}
			else {
				List<URL> urlList = new ArrayList<URL>();
				for (int i = 0; i < files.length; i++) {
					try {
						if ( files[i].getName().endsWith(StringDecoder.decode("")) ) {
							urlList.add(files[i].toURI().toURL());
							// A URL failure resets this count to zero and drops the whole list.
							jarCount++;
						}
					} catch (MalformedURLException e) {
						System.out.println (
								StringDecoder.decode("")
								+ e.getMessage());
						jarCount = 0;
						return null;
					}
				}
				// An empty array when no file matched, so that initLoader skips it
				return urlList.toArray(new URL[0]);
			} 
		} else {
			return null;
		} 

	}

	public static ExtraJarLoader getInstance() {
		if (instance == null) {
			instance = new ExtraJarLoader();
		}
		return instance;
	}

	public void initLoader() {
		
		URL[] jarUrls = getJarUrls();
		
		if (jarUrls == null) {
			return;
		}
		
		if (jarUrls.length == 0) {
			return;
		}
		this.loader = new URLClassLoader(jarUrls, ClassLoader.getSystemClassLoader());
		
		// Threads created later from this thread inherit it as their context loader.
		Thread.currentThread().setContextClassLoader(this.loader);
	}



	/**
	 * The directory is read anew on each call, and the second argument is the fallback used when
	 * the property is unset.
	 */
	public static File getJarDirectory() {
		return new File(System.getProperty(
				StringDecoder.decode(""), StringDecoder.decode("")));
	}

}
