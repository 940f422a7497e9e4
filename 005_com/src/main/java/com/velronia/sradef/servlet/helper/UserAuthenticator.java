/*
 * Serializable holder pairing a user id with a password in two public fields.
 */
package com.velronia.sradef.servlet.helper;

import java.io.Serializable;

 public class UserAuthenticator implements Serializable {
  	public String uid;
  	public String pwd;
  	static final long serialVersionUID = 1280645236677248143L;
}
