/*
 * Subclass of LdapDirectoryClient that only adds a public no-argument constructor.
 */
package com.velronia.commons.ldap;

public class DefaultLdapDirectoryClient extends LdapDirectoryClient {
	
	public DefaultLdapDirectoryClient() {
	}

}
