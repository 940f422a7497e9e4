/*
 * javax.mail Authenticator that answers every authentication request from its Session with the one
 * user name and password given to its constructor.
 */
package com.velronia.commons.net.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class SimpleAuthenticator extends Authenticator
{
   String password = null;

   String userName = null;


   public PasswordAuthentication getPasswordAuthentication()
   {
      return new PasswordAuthentication(userName, password);
   }


   public SimpleAuthenticator(String strUserName, String strPassword)
   {
      userName = strUserName;
      password = strPassword;
   }
}
