package com.velronia.commons.ldap;

/**
 * Uses "uid" as the login attribute.
 */
public class UidLdapConfig extends LdapDirectoryClient {

	public UidLdapConfig() {
		super();
		loginAttribute = "uid";
	}
}
