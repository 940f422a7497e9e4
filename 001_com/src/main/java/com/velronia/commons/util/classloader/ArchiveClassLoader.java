package com.velronia.commons.util.classloader;

import com.velronia.commons.util.ZipArchive;

/**
 * Class loader that reads the class bytes from an archive
 */
public class ArchiveClassLoader extends CachingClassLoader
{

    private ZipArchive archive;

    public ArchiveClassLoader(String archPath)
    {
        super();
        archive = new ZipArchive(archPath);
    }

    /**
     * Creates a new instance of this class loader
     */
    public ArchiveClassLoader(String archPath, ClassLoader parent)
    {
        super(parent);
        archive = new ZipArchive(archPath);
    }

    /**
     * Returns the byte array encoding the class 'className'. If not found, null is returned
     * 
     * This method is called from CachingClassLoader
     */
    @Override
    protected byte[] findClassBytes(String className)
    {
        className = toResourcePath(className);
        return archive.getContent(className);
    }
}
