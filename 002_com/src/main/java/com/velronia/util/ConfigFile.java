/*
 * Keeps key/value settings in one properties file, shared by every instance through a static File
 * that setFile can replace. Each call opens the file anew: readProperty loads it and looks up one
 * key, writeProperty loads it, changes one key and stores the whole set back, and
 * loadSystemProperties copies every entry into the JVM system properties. Failures are logged and
 * returned as null or false rather than thrown.
 */
package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import unnamed.StringDecoder;

public class ConfigFile
{
	/**
	 * Static, so a path set through setFile applies to every ConfigFile instance at once.
	 */
	private static File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));

	public static void setFile(final File _file)
	{
		file = _file;
	}

	/**
	 * Allows transferring all key/values into system properties
	 */
	public void loadSystemProperties()
	{
		// When the configured file is missing, nothing is loaded; the second path is checked only
		// so that its presence can be logged as a warning.
		if (fileExists() == false)
		{
			File otherFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
			if (otherFile.exists())
			{
				LoggingFW.log(30000, this, StringDecoder.decode(""));
			}
			return;
		}

		try
		{
			// Load into the system properties
			InputStream fin = new BufferedInputStream(new FileInputStream(file));
			// Loading into System.getProperties() overwrites any system property that has the same
			// key.
			System.getProperties().load(fin);
			fin.close();
		}
		catch (IOException e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return;
		}
	}

	public String readProperty(final String _key)
	{
		Properties props = new Properties();
		if (fileExists())
		{
			try
			{
				InputStream fin = new BufferedInputStream(new FileInputStream(file));
				props.load(fin);
				fin.close();
			}
			catch (Throwable e)
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
				return null;
			}
			return props.getProperty(_key);
		}
		return null;
	}

	public static File getFile()
	{
		return file;
	}

	public boolean fileExists()
	{
		return file.exists();
	}

	/**
	 * Add or update a property
	 * 
	 * @param _toSystemProperties also sets the value as a system property (in addition to this file)
	 */
	public boolean writeProperty(final String _key, final String _value, final boolean _toSystemProperties)
	{
		Properties props = new Properties();
		// A missing file is not an error here: writing starts from an empty set, so the new file
		// holds only this key.
		if (fileExists())
		{
			try
			{
				InputStream fin = new BufferedInputStream(new FileInputStream(file));
				props.load(fin);
				fin.close();
			}
			catch (Throwable e)
			{
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
				// Returning before the store means a file that could not be read is never replaced
				// by a set lacking its other entries.
				return false;
			}
		}
		props.setProperty(_key, _value);

		if (_toSystemProperties)
		{
			// The system property is set before the file is written, so it stays set even when the
			// store below fails.
			System.setProperty(_key, _value);
		}

		try
		{
			FileOutputStream fos = new FileOutputStream(file);
			props.store(fos, StringDecoder.decode(""));
			fos.close();
		}
		catch (Throwable e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage());
			return false;
		}
		return true;
	}
}
