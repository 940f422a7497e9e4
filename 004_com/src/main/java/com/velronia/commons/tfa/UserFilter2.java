package com.velronia.commons.tfa;

/**
 * Callback interface to accept or reject a particular user identifier. Rejected user
 * identifiers are removed from the two-factor authentication records by
 * {@link TwoFactorAuthManager#pruneUsers()}.
 */
public interface UserFilter2 {
	
	/**
	 * Returns <b>true</b> if <b>userId</b> is valid (a.k.a, need Two-Factor Authentication for this 
	 * <b>userId</b>). If the method returns <b>false</b>, the record of this user is removed from
	 * the Two-Factor Authentication records.
	 * @param userId is the <i>User Identifier</i> as seen by the underlying System. 
	 */
	public boolean accept(String userId);

}
