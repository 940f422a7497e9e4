/*
 * Lazily created singleton that builds a class loader over the .jar files in the directory named
 * by the system property cloud.libs.path, "cloudlibs" by default, and loads
 * FileCloudServiceProvider classes through it. The constructor and reset rescan that directory;
 * with no usable jars the loader falls back to this class's own loader, otherwise it is a
 * URLClassLoader over the jars.
 */
package com.velronia.commons.filecloud;

import com.velronia.commons.util.FilenameFilterAdapter;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class CloudJarLoader {

	private static CloudJarLoader singleton = null;
	
	public static File getExtentionLibFile(){
		return new File( System.getProperty( "cloud.libs.path", "cloudlibs" ) );
	} 
	
	public static CloudJarLoader getInstance(){
		if ( singleton == null ){
			singleton = new CloudJarLoader();
		}

		return singleton;
	}
	
	/** The class loader used for loading the classes found in the cloud libraries directory */
	private ClassLoader classLoader; 
	
	private int dynamicJarCount;
	
	/** Constructor */
	private CloudJarLoader(){
		dynamicJarCount = 0;
		this.reset();
	}
	
	private URL[] getDriverPaths(){

		URL[] answer;

		File extlibs = getExtentionLibFile();
		if ( ! extlibs.exists() ) {
			return null;
		}
		
		FilenameFilterAdapter filter = new FilenameFilterAdapter();
		filter.acceptExtension( ".jar" );
		File[] jarFiles = extlibs.listFiles( filter );
		if ( jarFiles == null || jarFiles.length == 0 ){
			return null;
		}
		
		// Create the URL array
		answer = new URL[ jarFiles.length ];
		for ( int i = 0; i < jarFiles.length; i++ ){
			try {
				answer[ i ] = jarFiles[ i ].toURI().toURL();
				// The count rises once per converted jar; a single bad URL sets it back to 0 and
				// returns null, so reset falls back to this class's loader.
				dynamicJarCount++;
			} catch (MalformedURLException e) {
				LoggingFW.log( 40000, this,  "Unable to load JAR file. " + e.getMessage() );
				dynamicJarCount = 0;
				return null; 
			}
		}
		
		return answer;
	}
	
	public int getDynamicJarCount() {
		return this.dynamicJarCount;
	}

	/** Get the  extension class loader */
	public ClassLoader getLoader(){
		return this.classLoader;
	}

	/**
	 * Load the Driver class as defined in the input 
	 */
	public Class<FileCloudServiceProvider> loadClass( String driver ) throws ClassNotFoundException {

		// Throw exception if we don't have a class loader
		if ( classLoader == null ) {
			throw new ClassNotFoundException( "Class " + driver +  " not found. Extension class loader is null"  );
		}
		
		// Initializes the class as it loads; the cast is unchecked, so a class that is not a
		// provider fails only when it is used.
		Class<FileCloudServiceProvider> result = (Class<FileCloudServiceProvider>) Class.forName( driver, true, classLoader );
		return result;
	}

	/** Reset the class loader */
	public void reset(){
		
		// Cleared before each scan so repeated resets do not add to the previous count.
		dynamicJarCount = 0;
		URL[] jarFileUrls = getDriverPaths();
		if ( jarFileUrls == null || jarFileUrls.length == 0 ){
			classLoader = this.getClass().getClassLoader();
		}
		else {
			// The jar loader's parent is the system class loader, not the loader that loaded this
			// class.
			classLoader = new URLClassLoader( jarFileUrls, ClassLoader.getSystemClassLoader() );
		}
	}
}
