package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;

import java.io.File;
import java.util.HashSet;

import unnamed.OS;

/**
 * Contains a set of domain entries.
 * The list is loaded from a file in the configuration directory or downloaded from the update server if the file is not found. 
 * 
 * Usage:
 * - Use isLoaded() to check if the store was successfully initialized
 * - Use contains(domain) to check if a domain is in the store
 */

public class WhitelistStore{

	private static WhitelistStore instance = null;
	private HashSet<String> entries = null;
	private boolean loaded = false;

	/**
	 * Loads the domain list from file or downloads it if missing.
	 */
	private void loadEntries(){

		boolean downloadData = false;

		File file = new File( AppConfig.getConfigPath() + OS.decode("") );
		if( !file.exists() ){
			downloadData = true;
		}else{
			loaded = true;
		}

		if( downloadData ){
			String content = UrlFetcher.fetchUrl( BrandingSettings.getInstance().getUpdateUrl() + OS.decode("") );

			if( content == null || content.length() <= 0 ){
				LoggingFW.log( 40000, this, OS.decode("") );
			}else{
				if( TGlob.saveToFile( file, content ) ){
					loaded = true;
				}else{
					LoggingFW.log( 40000, this, OS.decode("") + file.getAbsolutePath() );
				}
			}
		}
		TGlob.fillSetWithFileEntries( entries, file );
	}


	public boolean isLoaded(){
		return loaded;
	}
	
	/**
	 * Provides ability to setLoaded
	 * @param loaded
	 */
	public void setLoaded( boolean loaded ){
			this.loaded = loaded;
	}

	public boolean contains( final String domain ){
		return entries.contains( domain );
	}

	private WhitelistStore(){
		entries = new HashSet<String>();
		loadEntries();
	}

	public static WhitelistStore getInstance(){
		if( instance == null ){	 
			instance = new WhitelistStore();
		}

		return instance;
	}
}
