/*
 * Lazily creates one shared factory and maps each DirectoryType to a new DirectoryService2
 * implementation on every call, using FallbackDirectory for null, NONE or any unlisted type.
 */
package com.velronia.ldap;

public class LdapDirectoryFactory
{
	private LdapDirectoryFactory()
	{
	}

	/**
	 * Created on the first getInstance call; the check in getInstance is not synchronized.
	 */
	private static LdapDirectoryFactory instance = null;

	public DirectoryService2 getProvider( DirectoryType type )
	{
		if( type == null || type == DirectoryType.NONE )
			return new FallbackDirectory();

		if( type == DirectoryType.LDAP )
			return new LdapDirectory();
		
		if( type == DirectoryType.DEFAULT )
			return new DefaultDirectoryEntry();

		if( type == DirectoryType.UID )
			return new UidRecord();

		if( type == DirectoryType.COMMUNICATION )
			return new LdapCommunication();

		// Any type not tested above also gets the fallback provider.
		return new FallbackDirectory();
	}

	public static LdapDirectoryFactory getInstance()
	{
		if( instance == null )
			instance = new LdapDirectoryFactory();
		
		return instance;
	}

}
