/*
 * Checks that DownstreamPasswordManager's singleton returns a password right after setPassword
 * stores it under a user name, for two user names sharing one password.
 */
package com.velronia.auth;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class SettingsStoreTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSetAndGet() {
		String username = StringDecoder.decode("");
		String pwd = StringDecoder.decode("");
		// This lookup runs before any set, so the manager must already return pwd for that name.
		assertEquals(pwd, DownstreamPasswordManager.getInstance().getPassword(StringDecoder.decode("")));
		DownstreamPasswordManager.getInstance().setPassword(username, pwd);
		assertEquals(pwd, DownstreamPasswordManager.getInstance().getPassword(username));
		
		username = StringDecoder.decode("");
		DownstreamPasswordManager.getInstance().setPassword(username, pwd);
		assertEquals(pwd, DownstreamPasswordManager.getInstance().getPassword(StringDecoder.decode("")));
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
}
