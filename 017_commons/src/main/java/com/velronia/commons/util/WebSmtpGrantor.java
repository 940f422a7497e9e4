package com.velronia.commons.util;

/**
 * Allows clients to retrieve information from this class to decide whether it would like to
 * sign up for Anonymous client or not. 
 * 
 * This interface will typically be implemented by an anonymous inner class in an application.
 * 
 */
public interface WebSmtpGrantor {
	/**
	 * Returns true if the application wants to provide anonymous e-mail services. 
	 */
	boolean isAnonymousAllowed();
}
