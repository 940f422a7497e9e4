package com.velronia.syncrify.util;

import com.velronia.commons.util.PlatformDetector;

import java.io.File;

/**
 * Tells whether a file name is one that is ignored on the current platform.
 */
public class IgnoredFiles
{
	public static boolean isIgnored(File f)
	{
		return isIgnoredName(f.getName());
	}
	
	/**
	 * @return <code>true</code> if the given name is ignored as a system file on this platform<br>
	 *         <code>false</code> otherwise
	 */
	public static boolean isSystemIgnored(String name)
	{
		if (PlatformDetector.isOsFamilyA())
		{
			if (name.equalsIgnoreCase(unnamed.F.c("")))
				return true;
			
			if (name.equalsIgnoreCase(unnamed.F.c("")))
				return true;
		}
		return false;
	}
	
	public static boolean isIgnoredName(String name)
	{
		if (name == null)
			return false;
		
		name = name.toLowerCase();

		if (PlatformDetector.isOsFamilyB())
		{
			if (name.equalsIgnoreCase(unnamed.F.c(""))) 
				return true;
		}
		else
		if (PlatformDetector.isOsFamilyA())
		{
			if (name.equalsIgnoreCase(unnamed.F.c("")))
				return true;
		}
		return false;
	}
}
