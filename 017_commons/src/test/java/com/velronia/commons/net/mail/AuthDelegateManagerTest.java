/*
 * Exercises AuthDelegateManager against a live delegate server at a fixed test address.
 */
package com.velronia.commons.net.mail;

import junit.framework.TestCase;

public class AuthDelegateManagerTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAuthDelegate() {
		AuthDelegateManager.getInstance().setSettings("192.168.1.70", 12500, 1);
		assertTrue(AuthDelegateManager.getInstance().authenticate("user@person.example", "PASSWORD_PLACEHOLDER"));
		// Passes through the lowercased cache entry left by the previous call.
		assertTrue(AuthDelegateManager.getInstance().authenticate("user@PERSON.example", "PASSWORD_PLACEHOLDER"));
		// Rejected from the cached password without another server call.
		assertFalse(AuthDelegateManager.getInstance().authenticate("user@PERSON.example", "WRONG_PASSWORD_PLACEHOLDER"));
	}

}
