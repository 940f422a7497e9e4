package com.velronia.commons.util.loader;

import com.velronia.commons.util.ZipArchive;

public class DatabaseClassLoader extends BaseClassLoader
{
	private ZipArchive	database;
	
	public DatabaseClassLoader(String path)
	{
		super();
		database = new ZipArchive(path);
	}
	
	public DatabaseClassLoader(String path, ClassLoader parent)
	{
		super(parent);
		database = new ZipArchive(path);
	}
	
	
	/**
	* Returns the bytes of the class that has the given name.
	*/
	protected byte[] findClassBytes( String className )
	{
		className = classToPath(className);
		return database.getEntryBytes( className );
	}
}
