/*
 * Checks MailMessage2.parseAddresses. Null input gives an empty, non-null list, two inputs each
 * give exactly one entry equal to an expected string, and two further inputs give an empty list.
 */
package com.velronia.commons.net.mail;

import java.util.List;

import junit.framework.TestCase;

public class RecipientParserTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testParseRecipients() { 
		MailMessage2 mm = new MailMessage2();
		
		List l = mm.parseAddresses(null);
		assertNotNull(l);
		assertEquals(0, l.size());
		
		String before = unnamed.h.k("");
		String after = unnamed.h.k("");
		l = mm.parseAddresses(before);
		assertNotNull(l);
		assertEquals(1, l.size());
		assertEquals(after, (String)l.get(0));
		
		before = unnamed.h.k("");
		after = unnamed.h.k("");
		l = mm.parseAddresses(before);
		assertNotNull(l);
		assertEquals(1, l.size());
		assertEquals(after, (String)l.get(0));
	
		// These last two inputs are expected to contain no usable address, so the list must be
		// empty but still not null.
		l = mm.parseAddresses(unnamed.h.k(""));
		assertNotNull(l);
		assertEquals(0, l.size());
		
		l = mm.parseAddresses(unnamed.h.k(""));
		assertNotNull(l);
		assertEquals(0, l.size());
	}
}
