/*
 * Generates two TimedTokens a second apart and checks each with a fresh instance, so validity can
 * depend only on the token's encrypted content and the default timeout.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

public class TokenTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testTokenRoundTrip() {
		String s = new TimedToken().generate();
		assertTrue(new TimedToken().isValid(s));
		System.out.println(s);
		
		// The one-second pause is far inside the 300-second default timeout, so both tokens must
		// still be valid.
		try { Thread.sleep(1000); } catch(InterruptedException e) { }
		
		String s2 = new TimedToken().generate();
		assertTrue(new TimedToken().isValid(s2));
		System.out.println(s2);
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
