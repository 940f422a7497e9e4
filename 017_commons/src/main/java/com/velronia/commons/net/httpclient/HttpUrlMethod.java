package com.velronia.commons.net.httpclient;

import java.net.MalformedURLException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * An interface to specify if a method is based on a URL. Http client, for
 * instance, has many super classes which do not care about the URL. By
 * implementing this interface, a method is bound to specify its URL
 * 
 */
public interface HttpUrlMethod extends HttpMethod {
	/**
	 * Sets the URL for the method
	 * 
	 * @param url
	 *            to be set
	 */
	public void setUrl(String url) throws MalformedURLException;

	/**
	 * @return the URL associated with this method
	 */
	public String getUrl();
}
