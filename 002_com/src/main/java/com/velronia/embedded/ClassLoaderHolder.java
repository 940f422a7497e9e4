package com.velronia.embedded;

/**
 * This class is used to hold the class loader that will be used to load Java 
 * classes required to run web applications
 *
 */
public class ClassLoaderHolder {
	
	private ClassLoader classLoader = null;
	private static ClassLoaderHolder instance = null;
	
	private ClassLoaderHolder (){}
	
	/**
	 * Get instance of this class
	 * @return
	 */
	public static ClassLoaderHolder getInstance (){
		if (instance == null){
			instance = new ClassLoaderHolder ();
		}
		return instance;
	}
	
	/**
	 * Get the class loader 
	 * @return
	 */
	public ClassLoader getClassLoader (){
		return classLoader;
	}
	
	/**
	 * Set the class loader 
	 * @param value
	 */
	public void setClassLoader (ClassLoader value){
		this.classLoader = value;
	}

}
