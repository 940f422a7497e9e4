package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Properties;

public abstract class PropertyFile extends  FileBackedList {

	/**
	 * All properties in this instance. This object is thread safe, therefore 
	 * it can be used in multi-threaded objects such as servers.
	 */
	protected Properties properties;
 
	///////////////////////////////////////////////////////////////////////////
	// Constructors
	///////////////////////////////////////////////////////////////////////////
	public PropertyFile ( boolean readOnly, boolean appendLineSep ) 
	{
		super (readOnly, true, appendLineSep);
		loadProperties ();
	}
	
	
	
	public String getProperty (String key) 
	{
		// Reload the properties if the file was re-read
		if ( readIfNecessary () ) {
			loadProperties ();
		}
		
		if ( properties != null ) {
			return properties.getProperty (key);
		}

		return null;
	}
	
	/**
	 * Return a property, if one is not found the default value is returned
	 */
	public String getPropertyOrDefault (String key, String defaultValue)
	{
		String value = getProperty ( key );
		if ( value == null ) {
			return defaultValue;
		} else {
			return value;
		}
	}
	
	

	/**
	 * Loads all the lines of the file into the Properties object.
	 */
	private void loadProperties() 
	{
		if ( data == null ) {
			return;
		}
		
		properties = new Properties ();
		
		StringBuffer sb = new StringBuffer();
		for ( Object line : data ) {
			sb.append ( ((String) line) + TGlob.LINE_SEP );
		}
		
		try {
			properties.load ( TGlob.strToInputStream (sb.toString()) );
		} catch (IOException e) {
			LoggingFW.log ( 40000, this, unnamed.StringDecoder.decode("") + getFile () );  //$NON-NLS-1$
		}
	}

}
