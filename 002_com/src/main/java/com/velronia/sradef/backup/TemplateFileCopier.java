/*
 * Copies a listed set of template files into a site's directory, for one snapshot or for each
 * snapshot in a list. copyAllSites calls copyFiles per site, which hands the snapshot path to
 * copyDirectory. That reads the list file and, for each usable line, calls copyFileIfNeeded, then
 * rewrites attribute values in the copied file when site properties exist and overwrite is set.
 */
package com.velronia.sradef.backup;

import com.velronia.sradef.records.Snapshot;
import com.velronia.sradef.records.SnapshotList;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.PropertyFileEditor;
import com.velronia.util.Tokenizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import unnamed.StringDecoder;

public class TemplateFileCopier
{
	/**
	 * Copies the listed template files to the site represented by the snapshot.
	 * 
	 * @param snapshotDataRecord The site to copy files to
	 * @throws IOException
	 */
	public void copyFiles( Snapshot snapshotDataRecord ) throws IOException
	{
		copyDirectory( snapshotDataRecord.getPath() );
	}

	/**
	 * A missing target is always copied; an existing one is replaced only when overwriteIfExists
	 * is true.
	 */
	protected void copyFileIfNeeded( File source, File target, boolean overwriteIfExists ) throws IOException
	{
		if( target.exists() && overwriteIfExists )
		{
			FileUtils.copyFile( source, target );
			return;
		}

		if( !target.exists() )
			FileUtils.copyFile( source, target );
	}

	/**
	 * Iterates through all sites and copies the listed template files to each of them.
	 * 
	 * @param sites
	 * @throws IOException
	 */
	public void copyAllSites( SnapshotList sites ) throws IOException
	{
		final int count = sites.size();
		// The list is walked by its cursor, so visiting starts at whatever current() returns; an
		// IOException from any site stops the rest.
		for( int i = 0 ; i < count ; i++ )
		{
			Snapshot site = sites.current();
			copyFiles( site );
			LoggingFW.log( 10000, this, StringDecoder.decode( "" ) + site.getPath() );
			sites.moveToNext();
		}
	}

	protected void copyDirectory( String targetUriPrefix ) throws IOException
	{
		if( !targetUriPrefix.endsWith( "" ) )
			targetUriPrefix = targetUriPrefix + "";

		final String sourceUriPrefix = "";

		targetUriPrefix = StringDecoder.decode( "" ) + targetUriPrefix;
		File targetDir = new File( targetUriPrefix );
		if( !targetDir.exists() )
			targetDir.mkdirs();

		Properties props = null;
		ArrayList list = new ArrayList( 20 );
		FileUtils.readLines( list, new File( StringDecoder.decode( "" ) ) );

		// Without this file props stays null and no attribute replacement happens.
		File siteProp = new File( targetUriPrefix, StringDecoder.decode( "" ) );
		if( siteProp.exists() )
			props = FileUtils.loadProperties( siteProp );

		for( int i = 0 ; i < list.size() ; i++ )
		{
			// Each entry holds the source, the target and the overwrite flag
			final Tokenizer st = new Tokenizer( (String)list.get( i ), StringDecoder.decode( "" ) );
			// Lines not splitting into exactly three tokens are skipped without logging.
			if( 3 == st.countTokens() )
			{
				File targetFile = new File( targetUriPrefix + st.token( 1 ) );
				File sourceFile = new File( sourceUriPrefix + st.token( 0 ) );
				// parseBoolean is true only for "true" in any case, so e.g. "yes" means no
				// overwrite.
				copyFileIfNeeded( sourceFile, targetFile, Boolean.parseBoolean( st.token( 2 ) ) );

				if( null != props && Boolean.parseBoolean( st.token( 2 ) ) )
				{
					final PropertyFileEditor pfe = new PropertyFileEditor();
					// A failed replacement is logged and the loop goes on.
					try
					{
						pfe.replaceInHtmlAttributes( targetFile, props );
					} catch( IOException ie )
					{
						LoggingFW.log( 40000, this, StringDecoder.decode( "" ) + targetFile.getAbsolutePath() + StringDecoder.decode( "" )
								+ ie.getMessage() );
					}
				}

			}
		}
	}
}
