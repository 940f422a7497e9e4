package com.velronia.commons.ldap;

public class LDAPException extends Exception {
	
	public LDAPException () {}
	
	/**
	 * <b>Method: </b>    LDAPException<br>
	 * Construct this exception with a custom message
	 *
	 * @param msg
	 */
	public LDAPException (String msg) {
		super (msg);
	}

}
