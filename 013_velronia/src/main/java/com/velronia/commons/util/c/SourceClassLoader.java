package com.velronia.commons.util.c;

import com.velronia.commons.util.ClassSource;

/**
 * An extension to the ClassLoader that reads the class bytes from a given source location.
 * 
 */
public final class SourceClassLoader extends BaseClassLoader {
	
	/**
	 * C'tor
	 * @param source String root location of the class search
	 * @param parent ClassLoader
	 */
	public SourceClassLoader(String source, ClassLoader parent) {
		
		super(parent);	
		this.source = new ClassSource( source);		
	}
	
	
	private ClassSource source;
	
	/**
	 * Loads the bytes of the class
	 * @param name String
	 * @return byte[]
	 */
	@Override
	protected final byte[] loadClassBytes(String name) {
							
        // Turns a binary class name into a resource path, e.g. "a.b.C" becomes "a/b/C.class"; a
        // nested class keeps its "$" as is.
        String classFileName = name.replace('.', '/') + ".class";
        
		return source.load( classFileName);
	}
	
}
