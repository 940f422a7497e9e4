package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * A collection of strings read from a file. 
 *
 */
public abstract class PropertiesConfig extends FileBackedList {

	protected Properties properties;

	/**
	 * Returns property value
	 *
	 * @param name a String
	 * @param defaultValue the default value for the given name
	 * @return a String
	 */
	public String getProperty( String name, String defaultValue) {
		String value = getValue( name );
		if( value == null )
			return defaultValue;
		
		return value;
	}

	/**
	 * Returns the named value. Reloads the underlying file if there is a need to do so
	 *
	 * @param name attribute name
	 * @return a String that represents the attribute value
	 */
	public String getValue( String name ) {
		if( readIfNecessary() ) {
			loadProperties();
		}
		if( properties != null )
			return properties.getProperty(name);
		return null;
	}

	private void loadProperties() {
		if( data == null )
			return;

		properties = new Properties();
		StringBuffer sb = new StringBuffer();
		for (String item : data) {
			sb.append( item ).append( FileUtil.LINE_SEPARATOR );
		}
		try {
			properties.load( FileUtil.toInputStream( sb.toString() ) );
		} catch (IOException e) {
			LoggingFW.log( 40000, this, StringDecoder.decode("")+getFile());
		}
	}

	public PropertiesConfig( boolean autoReload, boolean fileRequired ) {
		super( autoReload, true, fileRequired );
		
		loadProperties();
	}

}
