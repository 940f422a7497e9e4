/*
 * Persists one string value in an XML properties file in the client data directory, under a key
 * read from a system property. The shared instance is created lazily and loads the file once; each
 * save rewrites the whole file from memory.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.client.DataDirManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class ConfigStore {
	private static ConfigStore instance = null;

	private ConfigStore() {
		final File inputFile = getSettingsFile();
		if( inputFile.exists() ) {
			try {
				properties.loadFromXML( new FileInputStream( inputFile ) );
			} catch (Exception e) {
				// A load failure is only logged, so construction still succeeds with an empty
				// store.
				LoggingFW.log( 40000, this, unnamed.F.c("") + inputFile );
			}
		}
	}

	private Properties properties = new Properties();

	public static ConfigStore getInstance() {
		if(instance == null) instance = new ConfigStore();
		return instance;
	}

	private File getSettingsFile(){
		return new File( DataDirManager.getInstance().getDataDir(), unnamed.F.c("") );
	}

	public void saveValue( String value ) {
		final String storeKey = System.getProperty( unnamed.F.c("") );
		// Without the system property there is no key, so nothing is stored or written.
		if(storeKey == null) return;
		properties.put( storeKey, value );
		final File file = getSettingsFile();
		try {
			properties.storeToXML( new FileOutputStream( file ), unnamed.F.c(""), "" );
		} catch (Exception e) {
			LoggingFW.log( 40000, this, unnamed.F.c("") + file );
		}
	}

	public String getValue() {
		// Unlike saveValue, a read falls back to a default key when the system property is unset.
		final String storeKey = System.getProperty( unnamed.F.c(""), unnamed.F.c("") );
		String password = properties.getProperty( storeKey );
		return password;
	}
}
