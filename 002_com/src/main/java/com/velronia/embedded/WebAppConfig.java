package com.velronia.embedded;

import java.util.List;

import javax.servlet.Filter;

/**
 * Configuration of the web applications that need to be loaded. The get methods 
 * may return null values.
 *
 */
public interface WebAppConfig {
	/**
	 * @return Priority at which this web application needs to be loaded
	 */
	public int getPriority ();
	public String getName ();
	public String getDescription ();
	public Filter getFilter ();
	public List<WebAppEntry> getEntries ();
	
	/**
	 * @return The port on which the web application needs to run
	 */
	public int getPort ();
	
	/**
	 * @return whether the web application is enabled 
	 */
	public boolean isEnabled ();
}
