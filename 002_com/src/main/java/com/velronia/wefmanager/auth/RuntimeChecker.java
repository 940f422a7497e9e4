package com.velronia.wefmanager.auth;

import com.velronia.commons.util.logging.LoggingFW;
/**
 * This class is responsible for detecting Java runtime capabilities and 
 * system property settings
 * 
 */
public class RuntimeChecker {

	/**
	 * Default constructor
	 * 
	 */
	public RuntimeChecker() {

	}
	
	/**
	 * Returns true if the system property is set and its value matches
	 * the expected pattern.
	 * 
	 * @return
	 */
	public boolean hasMatchingProperty() {
		String propVal = System.getProperty(unnamed.b.g(""));
		if(propVal == null)
			return false;
		
		return(propVal.matches(unnamed.b.g("")));
	}
	
	/**
	 * Detects which implementation class can be loaded.
	 * 
	 * @return 2 for the preferred one, 1 for the fallback, 0 if none loads
	 */
	public int detectApiLevel() {

		//
		// Try the preferred implementation first
		//
		try {
			Class c = Class.forName(unnamed.b.g(""));
			c.newInstance();
			return 2;
			
		} catch (Throwable t) {
			// Do nothing
			
		} 
		
		//
		// Now try the fallback implementation
		//
		try {
			Class c = Class.forName(unnamed.b.g(""));
			c.newInstance();
			return 1;
			
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.b.g("") + t.getClass().getName() + unnamed.b.g("") + t.getMessage());
		} 				


		return 0;

	}
}
