package com.velronia.commons.ldap;

/**
 * The Class UidLdapSettings. LDAP client that uses "uid" as its login attribute.
 */
public class UidLdapSettings extends LdapClient {
	
	/**
	 * Instantiates a new uid ldap settings.
	 */
	public UidLdapSettings(){
		super();
		
		loginAttribute = "uid";
	}
}
