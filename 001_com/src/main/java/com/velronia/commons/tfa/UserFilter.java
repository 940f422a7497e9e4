package com.velronia.commons.tfa;

public interface UserFilter
{
	/**
	 * Returns true if the TFA is allowed for the given user
	 * @param userId
	 */
	public boolean accept(String userId);
}
