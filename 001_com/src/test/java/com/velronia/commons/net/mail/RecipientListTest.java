package com.velronia.commons.net.mail;

import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * Tests for the recipient lists in the RawMessage
 */
public class RecipientListTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Verify that given a string for a list of recipients, they are parsed out
	 * properly and returned as a list of recipients
	 */
	public void testRecipientList() {

		// Make sure that the method does not throw exception if the String passed to it is null
		RawMessage msg = new RawMessage();
		List list = msg.parseAddresses(null);
		assertNotNull(list);
		assertEquals(0, list.size());

		String input = StringDecoder.revert("");
		String expected = StringDecoder.revert("");
		list = msg.parseAddresses(input);
		assertNotNull(list);
		assertEquals(1, list.size()); 
		assertEquals(expected, ((String)list.get(0)));

		input = StringDecoder.revert("");
		expected = StringDecoder.revert("");
		list = msg.parseAddresses(input);
		assertNotNull(list);
		assertEquals(1, list.size()); 
		assertEquals(expected, ((String)list.get(0)));

		input = StringDecoder.revert("");
		list = msg.parseAddresses(input);
		assertNotNull(list);
		assertEquals(0, list.size());

		input = StringDecoder.revert("");
		list = msg.parseAddresses(input);
		assertNotNull(list);
		assertEquals(0, list.size());

	}
}
