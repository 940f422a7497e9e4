/*
 * Runs AdminRegistry's singleton through seeding an admin when no config file exists, checking
 * authenticate's success and denial codes, then adding and saving a second admin.
 */
package com.velronia.auth;

import com.velronia.crypto.AppCheckedException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class AdminRegistryTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testCheckAccess() {
		
		// getAdminCount returns -1 only when the config file is missing, so the seed and
		// saveConfig run just on a first pass and create that file.
		if(AdminRegistry.getInstance().getAdminCount() == -1) {
			try {
				AdminRegistry.getInstance().addOrUpdateAdmin("", StringDecoder.decode(""), 1, 10, StringDecoder.decode(""));
			} catch (AppCheckedException e) {
				e.printStackTrace();
			}
			AdminRegistry.getInstance().saveConfig();
		}
		
		// Give access
		assertEquals(1, AdminRegistry.getInstance().authenticate(StringDecoder.decode(""), StringDecoder.decode(""), null).getPriority() );
		
		// Deny access due to IP address mismatch, wrong password and unknown user
		assertEquals(-3, AdminRegistry.getInstance().authenticate("", StringDecoder.decode(""), StringDecoder.decode("")).getPriority() );
		// -2 means the uid matched but the password did not; -1 below means no uid matched.
		assertEquals(-2, AdminRegistry.getInstance().authenticate("", StringDecoder.decode(""), StringDecoder.decode("")).getPriority());
		assertEquals(-1, AdminRegistry.getInstance().authenticate(StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("")).getPriority() );
		
		// Add a second admin and give access
		try {
			AdminRegistry.getInstance().addOrUpdateAdmin(StringDecoder.decode(""), StringDecoder.decode(""), 2, 10, StringDecoder.decode(""));
		} catch (AppCheckedException e) {
			e.printStackTrace();
		}
		AdminRegistry.getInstance().saveConfig();
		assertEquals(2, AdminRegistry.getInstance().getAdminCount());
		// A null address skips the IP list, so authenticate returns the privilege given to
		// addOrUpdateAdmin, here 2.
		assertEquals(2, AdminRegistry.getInstance().authenticate(StringDecoder.decode(""), StringDecoder.decode(""), null).getPriority() );

	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
}
