package com.velronia.sradef.servlet.helper;

import java.io.Serializable;

/**
 * Holds a simple username/ password.
 */
public class UserAuthenticator implements Serializable {

    public String uid = null; // User Id
    public String pwd = null; // Password

    static final long serialVersionUID = 1280645236677248143L;    
}
