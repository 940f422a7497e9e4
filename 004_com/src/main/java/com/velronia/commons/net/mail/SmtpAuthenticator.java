/*
 * JavaMail Authenticator that answers every authentication request with the username and password
 * given at construction; both fields stay package-visible and can be changed afterwards.
 */
package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class SmtpAuthenticator extends Authenticator {
	String username;
	String password;

    public PasswordAuthentication getPasswordAuthentication() {
       return new PasswordAuthentication( username, password );
    }

	public SmtpAuthenticator( String username, String password ) {
		this.username = username;
		this.password = password;
	}
}
