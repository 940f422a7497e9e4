/*
 * Adds nothing to LdapDirectoryClient and only exposes its defaults through a public no-argument
 * constructor.
 */
package com.velronia.commons.ldap;

public class DefaultLdapClient extends LdapDirectoryClient {
    public DefaultLdapClient() {	
	}
}
