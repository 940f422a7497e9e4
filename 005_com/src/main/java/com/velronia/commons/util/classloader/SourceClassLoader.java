/*
 * Loads classes out of a zip archive: the base loader calls fetchBytes, which turns the dotted
 * class name into a resource path and returns that entry's bytes.
 */
package com.velronia.commons.util.classloader;

import com.velronia.commons.util.ZipContentLoader;

public class SourceClassLoader extends ByteClassLoader {
	
	private ZipContentLoader source;
	
	public SourceClassLoader( String zipFile ){
		source = new ZipContentLoader(zipFile); 
		
	}
	
	public SourceClassLoader(String zipFile, ClassLoader parent) {
		super(parent);
		source = new ZipContentLoader(zipFile); 
	}

	protected byte[] fetchBytes(String name){

		// If the entry lookup yields null, the base loadClass throws ClassNotFoundException.
		name = toResourceName(name);
		return source.getEntry(name);	

	}

	
	
}
