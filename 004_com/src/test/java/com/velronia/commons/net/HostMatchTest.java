/*
 * Test of address matching: each case builds a new matcher from a host pattern and checks whether
 * a target matches.
 */
package com.velronia.commons.net;

import junit.framework.TestCase;

public class HostMatchTest extends TestCase {

	public void testMatches() {
		
		// Six pairs follow; the second, fourth and sixth expect a match, while the third and fifth
		// expect none.
		String host = unnamed.h.k("");
		String target = unnamed.h.k("");
		// A fresh matcher per case keeps each pattern independent of the previous one.
		AddressMatcher ha = new AddressMatcher(host);
		assertTrue(ha.matches(target));
		
		host = unnamed.h.k("");
		target = unnamed.h.k("");
		ha = new AddressMatcher(host);
		assertTrue(ha.matches(target));
		
		host = unnamed.h.k("");
		target = unnamed.h.k("");
		ha = new AddressMatcher(host);
		assertFalse(ha.matches(target));

		host = unnamed.h.k("");
		target = unnamed.h.k("");
		ha = new AddressMatcher(host);
		assertTrue(ha.matches(target));
		
		host = unnamed.h.k("");
		target = unnamed.h.k("");
		ha = new AddressMatcher(host);
		assertFalse(ha.matches(target));
		
		host = unnamed.h.k("");
		target = unnamed.h.k("");
		ha = new AddressMatcher(host);
		assertTrue(ha.matches(target));
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}
}
