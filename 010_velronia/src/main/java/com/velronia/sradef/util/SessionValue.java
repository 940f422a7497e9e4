package com.velronia.sradef.util;

/**
 * Holds a single string value.<br><br>
 * 
 * This class is a Singleton.<br><br>
 *
 */
public class SessionValue  {

	// A reference to the single instance of SessionValue
	private static SessionValue sessionValue = null;
	
	private String value;	
	 
	/**
	 * Returns the stored value.
	 * @return The stored value
	 */
	public String getValue( ) {
		return value;
	}
	
	/**
	 * Return an instance of SessionValue
	 * @return
	 */
	public static SessionValue getInstance( ) {
		if( sessionValue == null ) {
			sessionValue = new SessionValue();
		}
		
		return sessionValue;
	}
	
	/**
	 * Sets the value.
	 * @param newValue
	 */
	public void setValue( String newValue ) {
		value = newValue;
	}	

	
	/**
	 * Class constructor
	 */
	private SessionValue() {
	}	
}
