package com.velronia.commons.ldap;

/**
 * <h3>Description</h3><blockquote><p>
 * Directory handler which uses the "uid" attribute as login attribute
 * </p></blockquote>
 */
public class UidDirectoryHandler extends LdapDirectoryClient{
	
	public UidDirectoryHandler(){
		loginAttribute = "uid";
	}
	
}
