/*
 * Keeps one lazily created instance that, when built, reads a raw value from LicenseProperties,
 * decrypts it with FileUtil and loads the result as Properties. getProperty then resolves a value:
 * if loading produced nothing, it prepends the LicenseProperties path value to the default;
 * otherwise values starting with either of two recognised prefixes come back unchanged and all
 * others get the path value prepended.
 */
package com.velronia.syncrify.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * This singleton class is used to access the configuration properties 
 */
public class ConfigProperties {		
	/**
	 * Stays null when there is no raw value or when decrypting or loading throws, and getProperty
	 * treats null as the signal to fall back to the path value.
	 */
	Properties properties 	= null;
	
	public static ConfigProperties getInstance() {
		if(instance == null) {
			instance = new ConfigProperties();
		}		
		return instance;
	}
	private void loadProperties() {
		String value = LicenseProperties.getInstance().getRawValue();
		
		if(value == null) {
			return;
		}
		
		try{
			String decrypted = FileUtil.decrypt(value);
			properties = new Properties();
			properties.load(FileUtil.toInputStream(decrypted));			
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") );
			properties = null;
	
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") 
					+ value + StringDecoder.decode("") + e.getMessage());
			properties = null;
		}
	}
			
	public String getProperty(String propName, String defaultValue){
		if ( properties == null ) { // Default to file system path
			return LicenseProperties.getInstance().getPathValue() + defaultValue;
		}
		
		propName = properties.getProperty(propName, defaultValue ); // Get the value from properties
		
		if ( (propName.toLowerCase().startsWith(StringDecoder.decode(""))) ||
			 (propName.toLowerCase().startsWith(StringDecoder.decode("")) ) )	{
			return propName;
		}
		
		return LicenseProperties.getInstance().getPathValue() + propName;
	}
	
	
	private static ConfigProperties instance = null;
	private ConfigProperties(){
		loadProperties();
	}
}
