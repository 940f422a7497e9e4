/*
 * Resolves an IP address to a "city, region, country" string by fetching XML from a remote lookup
 * service and caching the parsed answers in an ObjectCache. Only successful parses go into the
 * cache, so empty, unparsable or failed lookups are fetched again on the next call for that
 * address.
 */
package com.velronia.sradef.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ObjectCache;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.StringXmlConfig;

/**
 * Looks up the location of an IP address and caches the results.
 */
public final class IpLocator {
	private static IpLocator ms_instance = null; 

    private ObjectCache m_ipCache;
	
	public static IpLocator getInstance() {
	    if( ms_instance == null ){
	        ms_instance = new IpLocator();
	    }
		return ms_instance;
	}

	private IpLocator() {
	    try {
            // The cache is named IP2Location. LocationRecord's getName supplies the IP as the key
            // that findByName matches.
            this.m_ipCache = new ObjectCache("IP2Location", 200);
        } catch (InvalidInputException ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
        }
	}

	public final String getLocation(final String ip) {
		
		// A cache hit returns the stored text without any network call.
		LocationRecord record = (LocationRecord)this.m_ipCache.findByName(ip);
		if( record != null ){
		    return record.getLocationText();
		}
		
		StringBuilder uri;
		uri = new StringBuilder();
				
		uri.append("http://iplocation.example/locate/IP2LocationX.jsp?ip=").append(ip);
		String xml;
		String locationText;
		try {
			xml = TGlob.fetchUrl( uri.toString() );
			// An empty or missing response yields "Unknown", and nothing is cached.
			if( xml == null || xml.isEmpty() ){
				return "Unknown";
			}
			// Translate the XML into an object.
		    StringXmlConfig config = new StringXmlConfig(xml);
		    // Only a loaded XML document creates a record from its country, region and city values
		    // and caches it. A document that fails to load yields "Unknown".
		    if( config.isLoaded() ){
		        record = new LocationRecord(this, ip, config.getValue("country"), config.getValue("region"), config.getValue("city"));
		        this.m_ipCache.add(record);
		        locationText = record.getLocationText();
		    }else{
		        locationText = "Unknown";
		    }
		} catch (VelroniaException ex) {
			// A VelroniaException from the fetch or the parse yields an empty string rather than
			// "Unknown". It is logged at level 30000.
			locationText = "";
			LoggingFW.log(30000, this, ex.getMessage() );
		}
		return locationText;
	}
}
