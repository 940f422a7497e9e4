/*
 * Integration test that runs providers from LdapProviderFactory against live directories. It
 * covers the Exchange, generic and ApacheDS providers and checks that mail lookup, user lookup,
 * authentication and user search return non-null or non-empty results, printing what comes back.
 * Every argument comes from StringDecoder. A VelroniaException from any step fails the test with
 * its message; any other exception ends the test as an error.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LdapProvidersTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();

	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testProviders() {
		try {
			StringDecoder.decode("");
			String ip = StringDecoder.decode("");
			String apacheIp = StringDecoder.decode("");
			LdapUser user;
			
			// Exchange provider: mail lookup, user lookup and two authenticate calls must all
			// succeed against ip.
			LdapService provider = LdapProviderFactory.getInstance().getProvider(LdapProviderFactory.LdapType.ltExchange);
			
			List<String> emailAddresses;
			assertNotNull(emailAddresses = provider.getMailsForUser(ip));
			
			// The system property is set before findUser and set again before the authenticate
			// calls, so lookup and authentication run under different values of the same property.
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			assertNotNull(user = provider.findUser(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), ip, StringDecoder.decode("")));
			
			System.setProperty(StringDecoder.decode(""), "");
			boolean isKerberos;
			assertTrue(isKerberos = provider.authenticate(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), ip, StringDecoder.decode("")));
			
			boolean isKerberos2;
			assertTrue(isKerberos2 = provider.authenticate(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), ip, StringDecoder.decode("")));
			
			
			// The cast is needed because configure is called on GenericLdapProvider, not through
			// the LdapService interface.
			LdapService ldapProvider = LdapProviderFactory.getInstance().getProvider(LdapProviderFactory.LdapType.ltGeneric);
			// the generic provider is configured before it is queried
			((GenericLdapProvider) ldapProvider).configure(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
			user = ldapProvider.findUser(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""), ip, StringDecoder.decode(""));
			assertNotNull(user);

			System.out.println(StringDecoder.decode(""));
			
			
			System.out.println(StringDecoder.decode(""));
			// Dereferencing user here relies on the assertNotNull just above it.
			System.out.println(user.getCommonName() + StringDecoder.decode("") + user.getMail());
			List<LdapUser> users;
			// This search result is not asserted; the loop below dereferences it directly.
			users = ldapProvider.searchUsers(ip, StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			
			for (LdapUser ldapUser : users) {
				System.out.println(ldapUser.getDisplayName() + StringDecoder.decode("") + ldapUser.getCommonName() + StringDecoder.decode("") + ldapUser.getMail());
			}
			
			
			System.out.println(StringDecoder.decode(""));
			
			// The generic provider is fetched again and ip is reassigned before this lookup; the
			// authenticate result is stored in the same isKerberos variable used earlier.
			provider = LdapProviderFactory.getInstance().getProvider(LdapProviderFactory.LdapType.ltGeneric);
			ip = StringDecoder.decode("");
			user = provider.findUser(StringDecoder.decode(""), StringDecoder.decode(""), "", ip, StringDecoder.decode(""));
			assertNotNull(user);
			assertTrue(isKerberos = provider.authenticate(StringDecoder.decode(""), "", StringDecoder.decode(""), StringDecoder.decode(""), ip, StringDecoder.decode("")));

			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			System.out.println(user.getCommonName() + StringDecoder.decode("") + user.getMail());
			System.out.println(StringDecoder.decode(""));

			
			// ApacheDS provider: the search must return at least one user, and findUser and
			// getMailsForUser must both return non-null results for apacheIp.
			provider = LdapProviderFactory.getInstance().getProvider(LdapProviderFactory.LdapType.ltApacheDS);
			assertTrue((users = provider.searchUsers(apacheIp, "", "", StringDecoder.decode(""))).size() > 0);
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode(""));
			
			for (LdapUser ldapUser : users) {
				System.out.println(ldapUser.getDisplayName() + StringDecoder.decode("") + ldapUser.getCommonName() + StringDecoder.decode("") + ldapUser.getMail());
			}
			assertNotNull(user = provider.findUser(StringDecoder.decode(""), "", "", apacheIp, StringDecoder.decode("")));
			
			// The loop below prints each address returned for apacheIp.
			assertNotNull(emailAddresses = provider.getMailsForUser(apacheIp));
			
			System.out.println(StringDecoder.decode("") + apacheIp);
			for (String s : emailAddresses) {
				System.out.println(s);
			}
			System.out.println(StringDecoder.decode(""));
			
			
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
		
	}

}
