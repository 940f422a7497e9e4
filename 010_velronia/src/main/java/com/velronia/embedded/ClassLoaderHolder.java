package com.velronia.embedded;

public class ClassLoaderHolder {

	private ClassLoader classLoader = null;
	private static ClassLoaderHolder instance = null;
	
	private ClassLoaderHolder() {
		// Do not allow this class to be instantiated from outside
	}

	public static ClassLoaderHolder getInstance() {
		if (instance == null) 
			instance = new ClassLoaderHolder();
		return instance;
	}
	
	public void setClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
