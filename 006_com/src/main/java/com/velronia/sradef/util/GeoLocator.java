/*
 * Turns an IP address into a "city, region, country" string. lookupCountry first checks an
 * ObjectCache by IP. On a miss it fetches XML from a URL ending in the IP, reads three values from
 * it and adds a new CachedLocation to the cache before describing it. The single instance from
 * getInstance owns the cache.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ObjectCache;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;

import unnamed.StringDecoder;

public class GeoLocator {

	
	private ObjectCache cache;
	
	public String lookupCountry( String ip ) {
		CachedLocation cache2;
		
		cache2 = (CachedLocation) cache.get( ip );
		if( cache2 != null) {
			return cache2.describe();
		}
		
		String url = StringDecoder.decode("") + ip;
		try {
			String xml = FileUtils.fetchContent( url );
			// "Unknown" is returned for a null or empty response or for XML that does not load,
			// and the final empty result only after a VelroniaException is logged. Neither outcome
			// is cached, so the next lookup for that IP fetches again.
			String rval = "Unknown";
			if (xml == null || xml.isEmpty()) {
				return rval;
			}
			
			XmlConfig config = new XmlConfig( xml );
			if (config.isLoaded()) {
				cache2 = new CachedLocation( this, ip, config.getValue("country"), config.getValue(StringDecoder.decode("")), config.getValue("city"));
				cache.add( cache2 );
				rval = cache2.describe();
			}
			return rval;	
		} catch (VelroniaException se) {
			LoggingFW.log( 30000, this, se.getMessage() );
		}
		return "";
	}
	
	private GeoLocator() {
		try {
			cache = new ObjectCache(StringDecoder.decode(""), 200);
		} catch (InvalidInputException ie) {
			LoggingFW.log(  40000, this, ie.getMessage(), ie);
		}
	}
	
	private static GeoLocator instance = null;
	
	public static GeoLocator getInstance() {
		if (instance == null) {
			instance = new GeoLocator();
		}
		return instance;
	}
}
