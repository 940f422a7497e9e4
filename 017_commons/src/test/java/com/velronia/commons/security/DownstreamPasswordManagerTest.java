/*
 * Checks the singleton password manager's round trip: a stored password is read, rewritten with
 * setPassword and read back, and a mixed-case user id is found by a lookup in other case.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

public class DownstreamPasswordManagerTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSetPassword() {
		String uid = "sampleuser";
		String expected = "topSecret";
		// Passes only if the password file loaded by the constructor already holds this entry.
		String actual = DownstreamPasswordManager.getInstance().getPassword(uid);
		assertEquals(expected, actual);
		DownstreamPasswordManager.getInstance().setPassword(uid, expected);
		actual = DownstreamPasswordManager.getInstance().getPassword(uid);
		assertEquals(expected, actual);
		uid = "mixedCase";
		DownstreamPasswordManager.getInstance().setPassword(uid, expected);
		actual = DownstreamPasswordManager.getInstance().getPassword("MixedCasE");
		assertEquals(expected, actual);
	}
}
