/*
 * Holds an LDAP account's user name and e-mail address as plain settable fields; toString returns
 * the e-mail, which may be null.
 */
package com.velronia.commons.ldap;

public class LdapAccount {
	
	private String userName, email;

	public String getEmail() {
		return email;
	}
	@Override
	public String toString(){
		return email;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

}
