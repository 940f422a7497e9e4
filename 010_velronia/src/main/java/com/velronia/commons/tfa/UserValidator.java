package com.velronia.commons.tfa;

/**
 * Defines a mechanimsm via which a user ID can be validated.
 *
 */
public interface UserValidator
{
	public boolean isUserValid( String userId );
}
