/*
 * Process-wide holder for one shared class loader, reached through a lazily created singleton.
 */
package com.velronia.server;

/**
 * Holds a shared class loader
 */

public class ClassLoaderHolder {
	
	private static ClassLoaderHolder instance = null;
	
	private ClassLoader classLoader = null; 
	
	
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}


	public static ClassLoaderHolder getInstance (){
		if ( instance == null ){
			instance = new ClassLoaderHolder ();
		}
		return instance;
	}

	
	private ClassLoaderHolder ( ){
		super ();
	}

	/**
	 * Returns null until setClassLoader has been called.
	 */
	public ClassLoader getClassLoader() {
		return classLoader;
	}

}
