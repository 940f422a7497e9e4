/*
 * Integration tests for the Zimbra provider, each fetching it from LdapProviderFactory on its own.
 * testFindUser expects a user back for fixed test credentials, and testListUsers expects at least
 * one user from a search with admin credentials. Both print the names they receive.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ZimbraLdapTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testFindUser() {
		LdapUser user = null;
		LdapService provider = LdapProviderFactory.getInstance().getProvider(LdapProviderFactory.LdapType.ltZimbra);
		// This call is not wrapped in a try, so any exception it throws ends the test as an error.
		user = provider.findUser("testuser", "password", StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
		assertNotNull(user);
		System.out.println(StringDecoder.decode("") + user.getCommonName());
	}

	public void testListUsers() {
		try {
			LdapService provider = LdapProviderFactory.getInstance().getProvider(LdapProviderFactory.LdapType.ltZimbra);
			// Only this test catches VelroniaException, turning it into a failure carrying the
			// exception's message.
			List<LdapUser> users = provider.searchUsers(StringDecoder.decode(""), "admin", "password", StringDecoder.decode(""));
			assertTrue(users.size() > 0);
			for (LdapUser user : users) {
				System.out.println(user.getDisplayName() + StringDecoder.decode("") + user.getCommonName() );
			}
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		
	}
}
