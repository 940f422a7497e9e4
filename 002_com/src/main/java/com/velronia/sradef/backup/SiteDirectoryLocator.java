package com.velronia.sradef.backup;

import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.util.FileUtils;
import com.velronia.util.Platform;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Determines the site setup directory. 1. A system property combined with fixed sub folders is tried first. 2. If that folder does not exist, a second
 * system property, defaulting to a stored setting, is tried.
 * <p>
 * If step 2 has no value, the candidate of step 1 (or null) is returned. If step 2 has a value but no matching folder exists, null is returned.
 */
public class SiteDirectoryLocator
{
	/**
	 * Returns the site setup directory as described for this class.
	 */
	public static File locateDirectory()
	{
		// 1. Check the setup directory given as a system property
		final String setupdir = System.getProperty( StringDecoder.decode( "" ) );
		File initalLocation = null;

		if( setupdir != null )
		{
			String path;

			path = setupdir + FileUtils.SEPARATOR + StringDecoder.decode( "" ) + FileUtils.SEPARATOR + StringDecoder.decode( "" );

			if( Platform.isWindows() )
				path += StringDecoder.decode( "" );

			initalLocation = new File( path );
			if( initalLocation.exists() )
				return initalLocation;
		}

		// 2. Fall back to the system property or the stored setting
		String configuredDir = System.getProperty( StringDecoder.decode( "" ), SettingsRegistry.getInstance().getString( StringDecoder.decode( "" ) ) );
		if( configuredDir == null || configuredDir.isEmpty() )
		{
			// Nothing else to be done.
			return initalLocation;
		}
		else
		{
			initalLocation = new File( configuredDir );
			if( initalLocation.exists() )
				return initalLocation;

			if( Platform.isWindows() )
			{
				initalLocation = new File( configuredDir + StringDecoder.decode( "" ) );
				if( initalLocation.exists() )
					return initalLocation;
			}

			// We could not locate the folder
			return null;
		}
	}
}
