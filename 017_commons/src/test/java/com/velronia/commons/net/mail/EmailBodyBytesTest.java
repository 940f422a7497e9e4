/*
 * Checks that extractAddressesFromHeader turns a header value into lower-case bare addresses. It
 * always returns a non-null list: null input and text with no valid address both give an empty
 * one.
 */
package com.velronia.commons.net.mail;

import java.util.List;

import junit.framework.TestCase;

public class EmailBodyBytesTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testGetEmailAddressesFromHeader() {
		EmailBodyBytes ebb = new EmailBodyBytes();
		String input = null;
		String expected = null;
		List<String> emails = ebb.extractAddressesFromHeader(input);
		assertNotNull(emails);
		assertEquals(0, emails.size() );

		// A display name containing a pipe still yields just the address inside the angle
		// brackets.
		input = "TechSupport | Acme <techsupport@acme.example>";
		expected = "techsupport@acme.example";
		emails = ebb.extractAddressesFromHeader(input);
		assertNotNull(emails);
		assertEquals(1, emails.size() );
		assertEquals( expected, emails.get(0) );

		// Same input with a capital letter in the local part; the result must still be all lower
		// case.
		input = "TechSupport | Acme <techSupport@acme.example>";
		expected = "techsupport@acme.example";
		emails = ebb.extractAddressesFromHeader(input);
		assertNotNull(emails);
		assertEquals(1, emails.size() );
		assertEquals( expected, emails.get(0) );

		input = "no email";
		emails = ebb.extractAddressesFromHeader(input);
		assertNotNull(emails);
		assertEquals(0, emails.size() );

		// The space after the at sign makes the address fail to parse, so it is dropped and no
		// exception escapes.
		input = "invalid@ email.com";
		emails = ebb.extractAddressesFromHeader(input);
		assertNotNull(emails);
		assertEquals(0, emails.size() );
	}

}
