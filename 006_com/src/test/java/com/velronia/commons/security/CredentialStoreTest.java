/*
 * Exercises the DownstreamPasswordManager singleton by doing a lookup before any set here and then
 * set/get round trips for two uids that share one password. The first assertion runs before this
 * test calls setPassword, so it relies on state the manager already holds.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class CredentialStoreTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCredentialRoundTrip() {
		String uid = StringDecoder.decode("");
		String password = StringDecoder.decode("");
		
		assertEquals(password, DownstreamPasswordManager.getInstance().getPassword(StringDecoder.decode("")));
		
		// Setting a password and then reading the same uid must return it unchanged.
		DownstreamPasswordManager.getInstance().setPassword(uid, password);
		assertEquals(password, DownstreamPasswordManager.getInstance().getPassword(uid));
		
		String uid2 = StringDecoder.decode("");
	
		// A second uid is given the same password, and the follow-up read must return it.
		DownstreamPasswordManager.getInstance().setPassword(uid2, password);
		assertEquals(password, DownstreamPasswordManager.getInstance().getPassword(StringDecoder.decode("")));
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
