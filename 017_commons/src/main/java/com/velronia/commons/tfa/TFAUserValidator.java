package com.velronia.commons.tfa;

/** This is an optional interface which class implementing Two Factor Authentication can be configured
 * to certify that a particular user's records can still be considered valid. If a configured
 * implementation of this interface exists, it will be called during cleanup operation and
 * any invalid users will be removed from the record.
 */
public interface TFAUserValidator 
{
	/** Return true if the given user {@code uid} is still valid. Return false otherwise
	 */
	public boolean isUserValid(String uid); 
}
