/*
 * Supplies a fixed username and password to JavaMail, which calls getPasswordAuthentication
 * whenever a session needs credentials; every call returns the same pair.
 */
package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * A simple Authentication class.
 */
class SimpleAuthenticator extends Authenticator
{
    String username, password;

    public SimpleAuthenticator(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public PasswordAuthentication getPasswordAuthentication()
    {
        return new PasswordAuthentication(username, password);
    }
}
