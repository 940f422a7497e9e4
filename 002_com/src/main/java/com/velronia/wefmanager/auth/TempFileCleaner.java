/*
 * Lists one directory, keeps the file names that match a regular expression, deletes those files,
 * and returns how many matched.
 */
package com.velronia.wefmanager.auth;

import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.FilenameFilter;

import unnamed.StringDecoder;

/**
 * This class deletes the files whose names match a pattern from a fixed directory
 *
 */
public class TempFileCleaner
{


	public int deleteMatchingFiles()
	{

		try
		{
			File directory = new File( StringDecoder.decode( "" ) );
			File[] list = directory.listFiles( new FilenameFilter()
			{
				@Override
				public boolean accept( File dir, String name )
				{
					if ( name == null )
						return false;
					return name.matches( StringDecoder.decode( "" ) );
				}
			} );

			int deleted = 0;
			// If the directory is missing or unreadable, listFiles returns null and this loop
			// throws, so the catch path returns 0.
			for ( File f : list )
			{
				// Counts each matched file, whether or not the delete succeeds.
				deleted++;
				f.delete();
			}
			return deleted;
		}
		catch ( Throwable t )
		{
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode( "" ) ).append( t.getClass().getName() ).append( StringDecoder.decode( "" ) ).append( t.getMessage() ).toString() );
		}
		return 0;
	}

}
