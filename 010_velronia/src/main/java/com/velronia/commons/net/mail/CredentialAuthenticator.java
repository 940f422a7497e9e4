package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Supplies a fixed user name and password when the mail session asks for authentication.
 */

class CredentialAuthenticator extends Authenticator { 

    String username;
    String password;

    public PasswordAuthentication getPasswordAuthentication() {
          return new PasswordAuthentication(username, password);
    }

    public CredentialAuthenticator(String username, String password) {
          this.username = username;
          this.password = password;
    }
    
}
