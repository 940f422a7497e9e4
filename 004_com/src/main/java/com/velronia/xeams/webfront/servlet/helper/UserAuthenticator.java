package com.velronia.xeams.webfront.servlet.helper;

import java.io.Serializable;

// Holds the user ID and password.
public class UserAuthenticator implements Serializable {

	public String uid;
	public String pwd;

	static final long serialVersionUID = 1280645236677248143L;
}
