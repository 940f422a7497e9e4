package com.velronia.embedded;

public interface WebAppEntry {
	/**
	 * @return Name of the web application
	 */
	public String getName ();
	
	/**
	 * @return Description of the web application
	 */
	public String getDescription ();
	
	/**
	 * @return Title of the web application to appear in the browser
	 */
	public String getTitle ();
	
	/**
	 * @return Path to the web application's home  
	 */
	public String getHomeDir ();
	
	/**
	 * @return Label 
	 */
	public String getLabel ();
}
