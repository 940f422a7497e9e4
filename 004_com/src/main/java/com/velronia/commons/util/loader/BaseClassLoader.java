package com.velronia.commons.util.loader;

import java.util.Hashtable;

public abstract class BaseClassLoader extends ClassLoader
{
	private Hashtable<String, Class<?>>	classCache = new Hashtable<String, Class<?>>();
	protected boolean	debug = false;
	
	/**
	* Abstract method to load the bytes of a class based on its name.
	*/
	protected abstract byte[] findClassBytes(String name);
	
	private char	separator;
	
	
	/**
	* Sets the directory separator to be used for building a path
	* to a class based on its name.
	*/
	public void setSeparator(char sep)
	{
		separator = sep;
	}
	
	/**
	* Prints a message.
	*/
	protected static void log(String str)
	{
		System.out.println(str);
	}
	
	
	/**
	* Looks in the cache first, then asks the system classloader and
	* finally defines the class from the bytes found by this classloader.
	*/
	public synchronized Class<?> loadClass(String className, boolean resolveIt)
	throws ClassNotFoundException{
		
		debugLog(unnamed.h.k("") + className + unnamed.h.k("") + resolveIt + ""); //$NON-NLS-1$
		Class<?> clazz = null;
		
		// Return a class that was loaded before
		if ((clazz = (Class<?>)this.classCache.get(className)) != null) {
			debugLog(unnamed.h.k("")); //$NON-NLS-1$
			return clazz;
		}
		
		// Attempt to load it as a system class
		try {
			clazz = super.findSystemClass(className);
			debugLog(unnamed.h.k("")); //$NON-NLS-1$
			return clazz;
		}
		catch (ClassNotFoundException e) {
			debugLog(unnamed.h.k("")); //$NON-NLS-1$
		}
		
		byte[] classBytes = findClassBytes(className);
		if( classBytes == null )
		throw(new ClassNotFoundException());
		clazz = defineClass(className, classBytes,
		0, classBytes.length);
		if( clazz == null )
		throw(new ClassFormatError());
		if( resolveIt )
		resolveClass(clazz);
		
		this.classCache.put(className, clazz);
		
		debugLog(unnamed.h.k("")); //$NON-NLS-1$
		return clazz;
	}
	
	protected void debugLog(String message) {
		if (debug) {
			log(message);
		}
	}
	
	protected String classToPath(String className)
	{
		if (separator == 0) {
			return className.replace('.', '/') + unnamed.h.k(""); //$NON-NLS-1$
		} else {
			return className.replace('.', separator) + unnamed.h.k(""); //$NON-NLS-1$
		}
	}
	
	
	public Class<?> loadClass(String className)
	throws ClassNotFoundException
	{
		return loadClass(className, true);
	}
	
	public BaseClassLoader()
	{
		super();
	}
	
	public BaseClassLoader(ClassLoader parent)
	{
		super(parent);
	}
}
