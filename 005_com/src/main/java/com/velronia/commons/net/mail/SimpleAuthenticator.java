/*
 * Supplies a fixed username and password to JavaMail whenever a session asks for credentials,
 * building a new PasswordAuthentication for each request.
 */
package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class SimpleAuthenticator extends Authenticator {
	
	String username;
	String password;

	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication (username, password);
	}
	
	public SimpleAuthenticator(String name, String password) {
		this.username = name;
		this.password = password;
	}
}
