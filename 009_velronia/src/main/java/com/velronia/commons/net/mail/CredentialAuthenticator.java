/*
 * Hands JavaMail one fixed username and password whenever a session built with this authenticator
 * asks for credentials.
 */
package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * For use with Sun's JavaMail API
 */
final class CredentialAuthenticator extends Authenticator 
{
	private String user,password;
	public CredentialAuthenticator( String username, String password )
	{
		this.user = username;
		this.password = password;
	}	
	
	/**
	 * JavaMail calls this when a server requests authentication; each call returns a new object
	 * holding the stored pair.
	 */
	public final PasswordAuthentication getPasswordAuthentication() 
	{
       return new PasswordAuthentication( user, password ); 
	}		
}
