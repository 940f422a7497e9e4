/*
 * Checks LocalDNS against a test hosts file, covering local MX records, random selection among
 * comma-separated addresses and host:port resolution.
 */
package com.velronia.commons.util.net;

import java.util.List;

import junit.framework.TestCase;

public class LocalDNSTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// LocalDNS is a singleton that reads local.dns.file in its constructor, so this property
		// must be set before the first getInstance call.
		System.setProperty ("local.dns.file", "TestData/hosts.txt");
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testGetLocalMX () {
		List <MXRecord>  records = LocalDNS.getInstance ().getLocalMX ("abc.com");
		assertNotNull (records);
		assertEquals (1, records.size ());
	}

	
	public void testGetIP () {
		String actual = LocalDNS.getInstance ().getIP ("yahoo.com", false);
		System.out.println (actual);
		// getIP picks one comma-separated entry at random, so either address is accepted.
		assertTrue  (actual.equals ("10.11.12.228:2255") || actual.equals ("203.0.113.8:2255"));
	}
	
	public void testResolveHostName () {
		String input = "vendor.example:5858";
		String expected = "203.0.113.8:5858";
		// Only the host before the last colon is resolved, and :5858 is reattached to the address.
		String actual = LocalDNS.getInstance ().resolveHostName (input);
		assertEquals (expected, actual);
		
		input = "10.11.12.13:1234";
		expected = input;
		actual = LocalDNS.getInstance ().resolveHostName (input);
		assertEquals (expected, actual);

		
		
		input = "10.11.12.13";
		expected = input;
		actual = LocalDNS.getInstance ().resolveHostName (input);
		assertEquals (expected, actual);
		
		input = "vendor.example";
		expected = "203.0.113.8";
		actual = LocalDNS.getInstance ().resolveHostName (input);
		assertEquals (expected, actual);
	}

}
