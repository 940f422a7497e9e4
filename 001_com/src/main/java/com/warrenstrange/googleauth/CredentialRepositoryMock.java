package com.warrenstrange.googleauth;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Mock implementation to demonstrate how to save and retrieve the secret key
 */

public class CredentialRepositoryMock implements CredentialRepository {

	public static final String	SECRET_NAME_PROPERTY	= "com.warrenstrange.googleauth.CredentialRepositoryMock.secret.name";
	
	/**
	 * Save user credentials to storage
	 */
	public void saveCredentials(String user, String secret, int validationCode, List<Integer> scratchCodes ) {
		System.out.println( StringDecoder.decode("") + user  );
	}

	
	public String getSecretKey( String userName ) {
		// Read secret from a system property
		String secretName = System.getProperty( SECRET_NAME_PROPERTY );
		System.out.println(String.format(StringDecoder.decode(""), userName, secretName));
		return secretName;
	}



}
