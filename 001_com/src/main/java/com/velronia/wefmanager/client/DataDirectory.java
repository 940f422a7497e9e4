package com.velronia.wefmanager.client;

import java.io.File;

import unnamed.StringDecoder;

/**
 * This class returns the directory where data files are stored. By going
 * through this class everywhere we can implement our own logic for locating
 * the directory in which data files are stored. 
 * 
 * It should be noted that the class is a singleton. Using getInstance method
 * you can get the single shared instance.
 * 
 */
public class DataDirectory {
	
	private static DataDirectory instance = null;
	
	private File directory = null;
	
	/**
	 * This method returns the location of the data directory
	 */
	public File getDirectory( ) {
		if ( directory != null ) return directory;
		
		String sspDir = StringDecoder.decode("");
		
		String userDir = System.getProperty( StringDecoder.decode(""),  "" );
		// Allow programmatic override
		String temp = System.getProperty( StringDecoder.decode(""),  "" );
		if ( temp != null && temp.length() > 0 ) {
			directory = new File(temp); 
			return directory;
		}

		// Otherwise use the first candidate directory that exists
		File dataDir = new File(userDir, sspDir);
		if (dataDir.exists()) { directory = dataDir; return directory; }

		dataDir = new File(userDir, "" );
		if (dataDir.exists()) { directory = dataDir; return directory; }

		dataDir = new File(userDir, StringDecoder.decode("") );
		if (dataDir.exists()) { directory = dataDir; return directory; }

		// Fall back to the directory named by a system property
		directory = new File(System.getProperty(StringDecoder.decode(""), "" ));
		return directory;
	}
	
	/**
	 * Sets the directory; a null value is ignored
	 * 
	 * @param directory
	 */
	public void setDirectory( File directory ) {
		if ( directory == null ) return;
		this.directory = directory;
	}
	
	private DataDirectory( ) {
	}
	
	
	public static DataDirectory getInstance( ){
		if ( instance  == null ) {
			instance = new DataDirectory();
		}
		
		return instance;
		
	}
	
	
}
