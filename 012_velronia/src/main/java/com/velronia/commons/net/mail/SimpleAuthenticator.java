/*
 * Supplies a fixed user name and password to JavaMail: the constructor stores both, and each
 * getPasswordAuthentication call wraps them in a new PasswordAuthentication.
 */
package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Simple Authentication.
 * 
 */
final class SimpleAuthenticator extends Authenticator {

	private String username;
	private String password;
		
	/**
	 * Constructor.
	 * 
	 */
	public SimpleAuthenticator (String pUserName, String pPassword) {
		username = pUserName;
		password = pPassword;
	}

	/**
	 * @see javax.mail.Authenticator#getPasswordAuthentication()
	 */
	public final PasswordAuthentication getPasswordAuthentication()  {
		return new PasswordAuthentication (username, password);
	}

}
