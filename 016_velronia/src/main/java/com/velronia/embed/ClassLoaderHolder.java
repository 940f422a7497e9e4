/*
 * Keeps a single ClassLoader reachable through a lazily created shared instance; getClassLoader
 * returns null until setClassLoader has been called.
 */
package com.velronia.embed;

public class ClassLoaderHolder {
	private ClassLoader classLoader = null;
	public void setClassLoader(ClassLoader c) { this.classLoader = c; }
	public ClassLoader getClassLoader() { return this.classLoader; }
	private ClassLoaderHolder() { };
	private static ClassLoaderHolder instance = null;
	public static ClassLoaderHolder getInstance() {
		if (instance == null) {
			instance = new ClassLoaderHolder();
		}
		return instance;
	}
}
