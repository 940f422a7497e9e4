/*
 * Checks resolveHostname on four inputs: two must come back unchanged and two must map to expected
 * values.
 */
package com.velronia.dns;

import junit.framework.TestCase;
import unnamed.Resources;

public class LocalHostResolutionTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	
	/**
	 * The input comes back unchanged when its part before the last colon is an IP literal or
	 * cannot be resolved; otherwise any trailing port is reattached to the resolved address.
	 */
	public void testLocalHostLookup(){
		String h1 = Resources.decode("");
		assertEquals( Resources.decode("") , HostResolver.getInstance().resolveHostname( h1 ));
		
		String h2 = Resources.decode("");
		assertEquals( h2, HostResolver.getInstance().resolveHostname( h2 ));
		
		String h3 = Resources.decode("");
		assertEquals( h3, HostResolver.getInstance().resolveHostname( h3 ));
		
		String h4 = Resources.decode("");
		assertEquals( Resources.decode("") , HostResolver.getInstance().resolveHostname( h4 ));
		
		
	}

}
