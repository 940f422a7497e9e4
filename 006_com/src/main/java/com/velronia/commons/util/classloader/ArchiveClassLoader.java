/*
 * Loads class bytes from a zip archive: toResourcePath turns the class name into an entry path,
 * and the entry's bytes go to BaseClassLoader, which defines and caches the class.
 */
package com.velronia.commons.util.classloader;

import com.velronia.commons.util.ZipArchive;

public class ArchiveClassLoader extends BaseClassLoader {
	private ZipArchive archive;
    
    /**
     * Constructor
     * 
     * @param jarFile path to the archive file
	 * @param parentLoader parent class loader
     */
	public ArchiveClassLoader(String jarFile, ClassLoader parentLoader) {
		super(parentLoader);
		this.archive = new ZipArchive(jarFile); 
	}

	
    /**
     * With no parent given, the implicit no-argument ClassLoader constructor makes the system
     * class loader the parent.
     */
    public ArchiveClassLoader(String jarFile) {
   		this.archive = new ZipArchive(jarFile); 
    }

	@Override
	protected byte[] readClassBytes(String resourceName) {
		resourceName = toResourcePath(resourceName); 
		return this.archive.getEntryBytes(resourceName);
	}
}
