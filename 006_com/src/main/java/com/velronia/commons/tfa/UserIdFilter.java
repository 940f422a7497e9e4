package com.velronia.commons.tfa;

/**
 * Interface to determine if a user id is valid or not.
 */
public interface UserIdFilter {
	/**
	 * Return true if the specified user id is valid.
	 * 
	 * @param p_userId
	 * @return
	 */
	public boolean matches(String p_userId);
}
