package com.velronia.commons.callback;

import javax.servlet.http.HttpServletRequest;

/**
 * The purpose of this interface is to provide a means to resolve web requests by generating keys 
 */
public interface RequestKeyResolver {

	public String getHeaderName();
	
	public String getHeaderValue();
	
	public String getPrefix();
	
	public String resolveKey(HttpServletRequest req);
	
	/**
	 * Gets a default key to be used as key and value
	 */
	public String getDefaultKey();
}
