package com.velronia.wefmanager.auth;

import static unnamed.StringCipher.decode;

import java.io.File;
import java.io.FilenameFilter;

import com.velronia.sradef.settings.ServerConfig;
import com.velronia.util.FileArchiver;

/**
 * Selects the cache files in the home directory for the file archiver.
 */

public class CacheFileCleaner extends FileArchiver {

	/**
	 * Returns the filter that selects the files to archive.
	 */
	@Override
	protected FilenameFilter createFilter() {
		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if( name.endsWith(decode("")) ){
					return true;
				} else if( name.endsWith(decode("")) ){
					return true;
				} else if( name.endsWith(decode("")) ){
					return true;
				} else if( name.endsWith(decode("")) ){
					return true;
				} else if( name.endsWith(decode("")) ){
					return true;
				}
				return false;
			}
		};
		return filter;
	}
	
	/**
	 * Returns the directory whose files are archived.
	 */
	@Override
	protected File getBaseDirectory() {
		return new File( ServerConfig.getInstance().getHomeDirectoryPath());
	}

}
