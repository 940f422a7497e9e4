package com.warrenstrange.googleauth;

import java.util.List;

/**
 * Interace to store credentials in a repository
 */

public interface CredentialRepository {

	public void saveCredentials (String user, String secret,
			int validationCode, List<Integer> scratchCodes );
 
	public String getSecretKey( String userName );
	
}
