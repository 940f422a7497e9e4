package com.velronia.commons.ldap;

/**
 * Configuration for LDAP providers that use the "uid" attribute as the login ID.
 * 
 */
public class UidLdapConfig extends GenericLdapConnection {
	
	public UidLdapConfig() {
		loginAttribute = "uid"; // Login ID
	}

}
