package com.velronia.commons.ldap;

/**
 * LDAP client configuration that uses the "uid" attribute to identify users.
 */
public class UidLdapConfig extends LdapClient {
	
	public UidLdapConfig(){
		uidAttribute = "uid";
	}
}
