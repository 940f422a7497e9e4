/*
 * Holds one IP address's resolved country, region and city for GeoLocator's cache. getText exposes
 * the IP as the entry's text, getAltText puts the location after it, and describe builds the
 * "city, region, country" string that lookups return.
 */
package com.velronia.sradef.util;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.StringSource;

import unnamed.StringDecoder;

class CachedLocation implements StringSource {
	
	String ip;
	String country;
	String region;
	String city;
	final GeoLocator locator;
	
	public String describe() {
		return city + ", " + region + ", " + country;
	}
	
	@Override
	public String getText() {
		return ip;
	}

	CachedLocation( GeoLocator locator, String ip, String country, String region, String city) {
		this.locator = locator;
		this.ip = ip;
		this.country = FileUtils.orEmpty( country );
		this.region = FileUtils.orEmpty( region );
		this.city = FileUtils.orEmpty( city );
	}
	
	
	@Override
	public String getAltText() {
		return ip + StringDecoder.decode("") + city + ", " + region + ", " + country;
	}
}
