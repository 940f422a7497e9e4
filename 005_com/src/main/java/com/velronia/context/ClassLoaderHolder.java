/*
 * Lazily created process-wide holder for one ClassLoader; it holds null until setClassLoader is
 * called, and getClassLoader returns the last value set.
 */
package com.velronia.context;

public class ClassLoaderHolder {
	private ClassLoader classLoader = null;

	private static ClassLoaderHolder instance = null;

	private ClassLoaderHolder () {
	}

	public static ClassLoaderHolder getInstance () {
		if ( instance == null )
			instance = new ClassLoaderHolder ();
		return instance;
	}

	public ClassLoader getClassLoader () {
		return classLoader;
	}

	public void setClassLoader (ClassLoader pClassLoader) {
		classLoader = pClassLoader;
	}
}
