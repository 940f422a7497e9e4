package com.velronia.commons.util.classloader;

import java.util.Hashtable;

import unnamed.StringDecoder;

public abstract class ByteClassLoader extends ClassLoader {
	private Hashtable<String, Class<?>> loadedClasses;    // Loaded classes
	protected boolean verbose;
	private char separator;

	public ByteClassLoader() {
		loadedClasses = new Hashtable<String, Class<?>>();
		verbose = false;
	}
	
	public ByteClassLoader(ClassLoader parent) {
		super(parent);	
		loadedClasses = new Hashtable<String, Class<?>>();
		verbose = false;
	}
	
	/**
	 * Subclasses must implement this method to fetch the class
	 * bytes from an arbitrary source.
	 *
	 * @param name The fully qualified class name (com.acme.Widget)
	 */
	protected abstract byte[] fetchBytes(String name);

	protected static void log(String s) {
		System.out.println(s);
	};

	/* Set the package separator. Use this only for non-standard class bytes
	 * stores. The default is the null character, which means '/'.
	 */
	public void setSeparator(char separator){
		this.separator = separator; 
	}

	protected void debug(String s) {
		if (verbose)
			log(s);
	}

	/**
	 * Loads and resolves the specified class.  In this
	 * implementation, cached and system classes are used first;
	 * otherwise the class bytes are fetched with fetchBytes and
	 * <code>defineClass</code> converts the bytes into a Class.
	 *
	 * @param name The fully qualified class name (com.acme.Widget)
	 */
	public synchronized Class<?> loadClass(String name,
			boolean resolve)
					throws ClassNotFoundException {
		debug(StringDecoder.xorDecode("") + name + StringDecoder.xorDecode("") + resolve + StringDecoder.xorDecode(""));

		// Has the class been loaded already?
		Class<?> clazz = loadedClasses.get(name);

		if (clazz != null) {
			debug(StringDecoder.xorDecode(""));
			return clazz;
		}
		try {
			clazz = super.findSystemClass(name);
			debug(StringDecoder.xorDecode(""));
			return clazz;
		} catch (ClassNotFoundException cnf) {
			debug(StringDecoder.xorDecode(""));
		}
		// Fetch the class bytes
		byte[] data = fetchBytes(name);
		if (data == null) {
			throw new ClassNotFoundException();
		}

		// Convert the class bytes into a Class
		clazz = defineClass(name, data, 0, data.length);
		if (clazz == null) {
			throw new ClassFormatError();
		}

		// Class can be resolved
		if (resolve) {
			resolveClass(clazz);
		}

		// Cache the Class
		loadedClasses.put(name, clazz);
		debug(StringDecoder.xorDecode(""));
		return clazz;
	}

	public Class<?> loadClass(String name) throws ClassNotFoundException {
		return (loadClass(name, true));
	}

	protected String toResourceName(String className){
		if( separator == (char)0){
			return className.replace('.', '/') + StringDecoder.xorDecode("") ;
		}else{
			return className.replace('.', separator) + StringDecoder.xorDecode(""); 
		}
	}

}
