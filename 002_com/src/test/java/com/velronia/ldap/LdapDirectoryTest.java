/*
 * JUnit 3 tests that obtain the LDAP provider from the factory and query a live server, so they
 * only pass when that server is reachable. testUserLookup expects findEntry to return a user, and
 * testSearchUsers expects listEntries to return at least one entry.
 */
package com.velronia.ldap;

import com.velronia.crypto.ErrorCodeException;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LdapDirectoryTest extends TestCase
{
	public void testUserLookup()
	{
		LdapUser ldapUser;

		DirectoryService2 dir = LdapDirectoryFactory.getInstance().getProvider( DirectoryType.LDAP );
		// The password is empty, and the test fails whenever findEntry returns null, including
		// after a logged connection error.
		assertNotNull( ldapUser = dir.findEntry( StringDecoder.decode(""), "", StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") )); 

		System.out.println( StringDecoder.decode("")+ldapUser.getDisplayName());
	}

	@Override
	protected void setUp() throws Exception
	{
		super.setUp();
	}

	public void testSearchUsers()
	{
		// Here we search for every user in the tree
		DirectoryService2 dir = LdapDirectoryFactory.getInstance().getProvider( DirectoryType.LDAP );
		try
		{
			List<LdapUser> results;
			// listEntries is called with empty user name and password; any ErrorCodeException is
			// turned into a test failure with its message.
			assertTrue ( (results = dir.listEntries( StringDecoder.decode(""), "", "", StringDecoder.decode("") )).size() > 0 ) ;

			for( Iterator<LdapUser> i = results.iterator(); i.hasNext(); )
			{
				LdapUser ldapUser = (LdapUser)i.next();
				System.out.println( ldapUser.getUid()+StringDecoder.decode("")+ldapUser.getDisplayName());
			}
		}
		catch (ErrorCodeException e) 
		{
			fail( e.getMessage());
		}

	}

	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}
}
