/*
 * JUnit 3 tests for the Zimbra-flavoured LdapService built by LdapFactory. testListEntries
 * requires searchEntries to return at least one entry and prints each entry's name and
 * description. testGetEntry requires findUser to return a non-null entry.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * The Class ZimbraLdapTest.
 */
public class ZimbraLdapTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Test list entries.
	 */
	public void testListEntries() {
		LdapService ldap = LdapFactory.getInstance().createService(LdapFactory.LdapType.ltZimbra);
		try {
			// A VelroniaException from the search is turned into a test failure that carries its
			// message.
			List entries = ldap.searchEntries(StringDecoder.decode(""), "", "", StringDecoder.decode(""));
			assertTrue(entries.size() > 0);
			for(Iterator it=entries.iterator(); it.hasNext(); ) {
				// Each element is cast to LdapGroup2. An element of any other type throws
				// ClassCastException.
				LdapGroup2 entry = (LdapGroup2)it.next();
				System.out.println(entry.getName() + StringDecoder.decode("") + entry.getDescription());
			}
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test get entry.
	 */
	public void testGetEntry() {		
		LdapService ldap = LdapFactory.getInstance().createService(LdapFactory.LdapType.ltZimbra);
		LdapGroup2 entry;
		// entry is assigned inside the assertion, so a null result fails the test before the print
		// can dereference it.
		assertNotNull(entry = ldap.findUser(StringDecoder.decode(""), "", StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")));		
		System.out.println(StringDecoder.decode("") + entry.getDescription() );
	}

}
