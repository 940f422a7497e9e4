package com.velronia.commons.security;

import junit.framework.TestCase;

public class AuthTokenTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * Test method for 'com.velronia.commons.security.AuthToken.createToken()'
	 */
	public void testCreateToken() {
		boolean valid = false;

		// Create a new token. It should obviously be valid
		String input = new AuthToken().createToken();
		valid = new AuthToken().validateToken(input);
		assertTrue(valid);
		System.out.println(input);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		// Create another. It should be valid as well
		input = new AuthToken().createToken();
		valid = new AuthToken().validateToken(input);
		assertTrue(valid);
		System.out.println(input);

	}

}
