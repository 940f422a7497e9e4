/*
 * Builds HostAndPort from bracketed IPv6, IPv4, bare-host and host-with-port inputs, each with
 * default port 25. It then compares the package-private host and port fields as strings.
 */
package com.velronia.commons.util.net.smtp;

import junit.framework.TestCase;

public class HostAndPortTest extends TestCase {

	public HostAndPortTest() {/*EMPTY*/}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testParse(){
		// Six colons and a leading "[" take the IPv6 branch. "]:" is found at index 26, so the
		// port is parsed from index 28 ("2500") and the host is the text between the brackets.
		String input = "[fe80::3108:e3a6:87bc:ab58]:2500";
		HostAndPort hap = new HostAndPort(input, 25);
		String actual = hap.host;
		String expected = "fe80::3108:e3a6:87bc:ab58";
		assertEquals(expected, actual);
		actual = hap.port + "";
		expected = "2500";
		assertEquals(expected, actual);
		
		// ==================================================================
		input = "192.168.1.5:2500";
		hap = new HostAndPort(input, 25);
		actual = hap.host;
		expected = "192.168.1.5";
		assertEquals(expected, actual);
		actual = hap.port + "";
		expected = "2500";
		assertEquals(expected, actual);

		// ==================================================================
		input = "mail.microsoft.com";
		// With no colon, parse returns false, and the constructor's values, the input and 25, are
		// kept.
		hap = new HostAndPort(input, 25);
		actual = hap.host;
		expected = "mail.microsoft.com";
		assertEquals(expected, actual);
		actual = hap.port + "";
		expected = "25";
		assertEquals(expected, actual);
		
		// ==================================================================
		input = "mail.example.com:4455";
		hap = new HostAndPort(input, 25);
		actual = hap.host;
		expected = "mail.example.com";
		assertEquals(expected, actual);
		actual = hap.port + "";
		expected = "4455";
		assertEquals(expected, actual);
		

	}
	
	
}
