package com.velronia.sradef.servlet.helper;

import java.io.Serializable;

/**
 * Holds the credentials of a user
 */
public class UserAuthenticator implements Serializable {
	/**
	 * A fixed value keeps existing serialized instances readable after the class is recompiled.
	 */
	static final long serialVersionUID = 1280645236677248143L;

	/**
	 * User name
	 */
	public String uid;

	/**
	 * Password
	 */
	public String pwd;

}
