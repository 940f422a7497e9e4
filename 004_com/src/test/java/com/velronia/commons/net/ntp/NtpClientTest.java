/*
 * Calls getClockOffset over the network and prints the result. It asserts nothing, so it passes
 * even when the time request fails.
 */
package com.velronia.commons.net.ntp;

import junit.framework.TestCase;

public class NtpClientTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}
	
	public void testClockOffset() { 
		NtpClient nc = new NtpClient(); 
		System.out.println(nc.getClockOffset());
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
