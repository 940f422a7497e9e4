/*
 * Defines classes from bytes that a subclass supplies, and caches each one by name in a Hashtable.
 * loadClass first checks that cache, then the system classes, and only then calls readClassBytes,
 * defineClass and, if asked, resolveClass before it stores the result. The separator set by
 * setSeparator shapes the resource path that subclasses build with toResourcePath. The verbose
 * flag turns on console tracing.
 */
package com.velronia.commons.util.classloader;

import java.util.Hashtable;

/**
 *  The Class Loader skeleton
 */
public abstract class BaseClassLoader extends ClassLoader {
	/**
	 * Holds only the classes defined by this loader; classes found through findSystemClass are
	 * never stored here.
	 */
	private Hashtable<String, Class<?>> loadedClasses; 
	/**
	 * The default 0 means '/' is used, as in toResourcePath.
	 */
	private char resourcePathSeparator; 
	protected boolean verbose; 

	public BaseClassLoader() {
		loadedClasses = new Hashtable<String, Class<?>>(); 
		verbose = false; 
	}
	
	public BaseClassLoader(ClassLoader parent) {
		super(parent);
		loadedClasses = new Hashtable<String, Class<?>>(); 
		verbose = false; 
	}


    protected static void printLine(String msg) {
        System.out.println(msg);
    }

	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#loadClass(java.lang.String, boolean)
	 */
	@Override
	public synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		
		// The method is synchronized, so a cache check and a later put cannot interleave with
		// another thread loading the same name.
		logMessage(unnamed.I.d("") + name + "" + resolve + unnamed.I.d("")); 
		
		// check if the class was already loaded  
		Class<?> c = loadedClasses.get(name); 
        if (c != null) {
    		logMessage(unnamed.I.d(""));
            return c; 
        }
		
	    try {
	    	// check if the class is already among the system classes (JRE classes)
            c = super.findSystemClass(name); 
    		logMessage(unnamed.I.d("")); 
            return c;  
		}
        catch (ClassNotFoundException e) {
    		logMessage(unnamed.I.d("")); 
        }
    	
        // load the classfile into a byte array
        byte[] classData = readClassBytes(name);
        
        if (classData == null) {
            // A null from readClassBytes means the class is unknown to the subclass.
            throw new ClassNotFoundException();
        }
        
		// convert the byte array into a Class
        c = defineClass(name, classData, 0, classData.length); 
        if (c == null) {
            throw new ClassFormatError(); 
        }

        if (resolve) {
            resolveClass(c);
        }
        // Caching matters because the JVM throws LinkageError if the same loader defines one name
        // twice.
        loadedClasses.put(name, c); 
    	logMessage(unnamed.I.d("")); 
        return c; 
	}

	protected abstract byte[] readClassBytes(String resourceName); 

	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#loadClass(java.lang.String)
	 */
	@Override
	public Class<?> loadClass(String name) throws ClassNotFoundException {
		// The one-argument form always resolves the class.
		return loadClass(name, true);
	}
	
	public void setSeparator(char c) {
		this.resourcePathSeparator = c; 
	}

	protected String toResourcePath(String resourceName) {
		String resourcePath; 
		// For example "a.b.C" becomes "a/b/C" plus a fixed suffix when no separator has been set.
		if (this.resourcePathSeparator == 0) {
			resourcePath = resourceName.replace('.', '/') + unnamed.I.d(""); 
		} else {
			resourcePath = resourceName.replace('.', this.resourcePathSeparator) + unnamed.I.d(""); 
		}
		return resourcePath; 
	}

	protected void logMessage(String msg) {
		if (verbose) {
			// Only the constructors set verbose, and both set it to false, so output appears only
			// if a subclass changes it.
			printLine(msg); 
		}
	}
}
