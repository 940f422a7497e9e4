/*
 * Turns an IP address into a location string through a lazily created singleton. It first checks
 * an in-memory ObjectCache, and otherwise fetches an XML reply over HTTP. The reply's country,
 * region and city values are wrapped in a GeoLocation, which is cached for later calls.
 */
package com.velronia.sradef.util;

import com.velronia.commons.cache.ObjectCache;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.xml.XmlDocument;

public final class GeoLocator
{
	private static GeoLocator instance = null;
	
	private ObjectCache ipCache;

	private GeoLocator()
	{
		try
		{
			ipCache = new ObjectCache("IP2Location", 200);
		}
		catch (InvalidInputException e)
		{
			LoggingFW.log(40000, this, e.getMessage(), e); 
		}
	}
	
	public static GeoLocator getInstance()
	{
		if( instance==null )
		{
			instance = new GeoLocator();
		}
		return instance;
	}

	public final String lookupLocation(String ipAddress)
	{
		GeoLocation geo = (GeoLocation) ipCache.get(ipAddress);
		if (geo != null)
		{
			return geo.getLocation();
		}
		
		// Look up from the internet
		String url = "http://geo.example/IpLocation/IP2LocationX.jsp?ip=" + ipAddress;
		// Three outcomes: "Unknown" for a null or empty reply or an invalid XML document, an empty
		// string when the fetch or parse throws VelroniaException, and the built location
		// otherwise.
		String result = "Unknown";
		try {
			String response = TimeFormatter.fetchUrl(url);
			if (response == null || response.isEmpty()) {return "Unknown";}

			// The response is an XML document with country, region and city elements
			XmlDocument doc = new XmlDocument(response);
			if( doc.isValid() )
			{
				String country = doc.getValue("country");
				String region = doc.getValue("region");
				String city = doc.getValue("city");
				geo = new GeoLocation(this, ipAddress, country, region, city);
				// Only valid replies are cached, so a lookup that failed is tried again on the
				// next call.
				ipCache.add(geo);
				result = geo.getLocation();
			}
		}
		catch (VelroniaException e) {
			LoggingFW.log(30000, this, e.getMessage());
			result = "";
		}

		return result;
	}
}
