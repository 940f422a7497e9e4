package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.ManagedBuffer;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

/**
 * This class caches settings that are fairly static in nature.<br><br>
 * 
 * This class is a Singleton.
 */

public class SettingsCache {

	// A reference to the single instance of SettingsCache
	private static SettingsCache sessionValue = null;
	
	private ManagedBuffer cache;
	
	/**
	 * Returns an instance of SettingsCache
	 * @return
	 */
	public static SettingsCache getInstance( ) {
		if( sessionValue == null ) {
			sessionValue = new SettingsCache();
		}
		
		return sessionValue;
	}
	
	/**
	 * Returns the value of a web form. If the value has been previously read,
	 * it returns the cached value. Otherwise, it reads the value from a file.
	 * If the value for the form is not found, it returns an empty string.
	 * @param formIdentifier The form identifier whose values is to be returned
	 * @return The content of the form or empty string if the form values could not be found
	 */
	public String getCachedValue( String formIdentifier ) {
		String value2 = "";
		
		// See if it is in cache
		CacheEntry ce = (CacheEntry)cache.find(formIdentifier);
		if( ce != null ) {
			return ce.getValue2();
		}
		
		// Cache miss, load from disk
		String oldFormIdentifier = new StringBuilder().append(StringDecoder.decode(""))
			.append(formIdentifier).toString();

		try {
			oldFormIdentifier = FileUtil.locateFile(oldFormIdentifier);
			if( oldFormIdentifier == null || oldFormIdentifier.isEmpty() ) {
				return "";
			}
			ConfigFile cf = new ConfigFile(oldFormIdentifier);
			if( cf.isLoaded() == true ) {
				ce = new CacheEntry(this, formIdentifier,
						cf.getValue(StringDecoder.decode("")), cf.getValue(StringDecoder.decode("")), 
						cf.getValue(StringDecoder.decode("")) );
				cache.add(ce);
				value2 = ce.getValue2();
			}
		} catch (VelroniaException e) {
			LoggingFW.log(30000,this, e.getMessage());
			value2 = "";
		}
		
		return value2;
	}
	
	/**
	 * Class constructor
	 */
	private SettingsCache() {
		try {
			cache = new ManagedBuffer(StringDecoder.decode(""),200);
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
	}	
}
