/*
 * Gives JavaMail the username and password fixed at construction whenever it asks this
 * authenticator for credentials.
 */
package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

final class PasswordAuthenticator extends Authenticator
{
   private String username;
   private String password;

   public PasswordAuthenticator( final String username, final String password)
   {
      this.username = username;
      this.password = password; 
   }
   @Override
   public final PasswordAuthentication getPasswordAuthentication()
   {
      // A new PasswordAuthentication is built on each request.
      return new PasswordAuthentication( username, password );
   }
}
