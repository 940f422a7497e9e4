/*
 * Exercises the shared DownstreamPasswordManager singleton: it reads a password that must already
 * exist, from the loaded config file or from earlier state, then sets and reads passwords in
 * memory only, since saveUsers runs only from the scheduler.
 */
package com.velronia.commons.security;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class DownstreamPasswordManagerTest extends TestCase {

	public void testPasswords()
	{
		String user = StringDecoder.decode( "" );
		String password = StringDecoder.decode( "" );
		String p = DownstreamPasswordManager.getInstance().getPassword( StringDecoder.decode( "" ));
		assertEquals( password, p );
		
		DownstreamPasswordManager.getInstance().setPassword( user, password );
		p = DownstreamPasswordManager.getInstance().getPassword( user );
		assertEquals( password, p );
		
		user = StringDecoder.decode( "" );
		DownstreamPasswordManager.getInstance().setPassword( user, password );
		p = DownstreamPasswordManager.getInstance().getPassword( StringDecoder.decode( "" ));
		assertEquals( password, p );
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
