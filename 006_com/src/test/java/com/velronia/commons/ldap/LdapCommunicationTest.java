/*
 * Runs the ltZimbra directory made by LdapConnectionFactory against a live LDAP server. One test
 * looks up a single user and prints its label, and the other lists entries, requires at least one
 * and prints each name and label.
 */
package com.velronia.commons.ldap;

import com.velronia.commons.exception.VelroniaException;

import java.util.Iterator;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class LdapCommunicationTest extends TestCase {

	/**
	 * Test case to retrieve the first entry.
	 */
	public void testPrintFirstEntry() {
		LdapDirectory directory = LdapConnectionFactory.getInstance().create(LdapConnectionFactory.LdapType.ltZimbra);
		LdapRecord record;
		// The assignment inside the assertion keeps the record for printing; a lookup that yields
		// null fails here before getLabel is reached.
		assertNotNull(record = directory.findUser(StringDecoder.decode(""),
				"", StringDecoder.decode(""),
				StringDecoder.decode(""), StringDecoder.decode("")));

		System.out.println(StringDecoder.decode("")+record.getLabel());
	}

	/**
	 * Test case to retrieve all the entries.
	 */	
	public void testPrintEntries() {
		LdapDirectory directory = LdapConnectionFactory.getInstance().create(LdapConnectionFactory.LdapType.ltZimbra);
		List<LdapRecord> records;
		try {
			// Requires a non-empty result, and a VelroniaException from the search is turned into
			// a test failure carrying its message.
			assertTrue((records = directory.searchEntries(StringDecoder.decode(""),
					"",
					"", 
					StringDecoder.decode(""))).size() > 0);

			for (Iterator iterator = records.iterator(); iterator.hasNext();) {
				LdapRecord record = (LdapRecord) iterator.next();
				System.out.println(record.getName()+
						StringDecoder.decode("")+record.getLabel());
			}
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
