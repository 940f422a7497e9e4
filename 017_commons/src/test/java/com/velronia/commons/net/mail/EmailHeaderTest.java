/*
 * Loads sample messages from TestData into EmailHeader and takes each first Received header. It
 * checks the address that parseIPFromHeader pulls out of it: a compressed IPv6 address, a full
 * eight-group IPv6 address, and an IPv4 address that appears alongside a host name. A second test
 * checks that getFirstReceivedIP returns that same IPv4 address. It also checks that
 * getFirstReceivedIP returns null when the Received header holds no address.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;

import java.io.File;

import junit.framework.TestCase;

public class EmailHeaderTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testParseIPFromHeader() {
		File folder = new File( "TestData" );
		
		// Test ipv6b.eml
		File testFile = new File(folder, "ipv6b.eml");
		EmailHeader header = new EmailHeader(testFile);
		String oneHeader = header.getFirstHeader("Received");
		assertNotNull(oneHeader);
		String expected = "2001:db8::";
		// The expected value is first checked with TGlob.isValidIP, so a failure further down
		// points at the parsing, not at the test value.
		assertTrue( TGlob.isValidIP(expected, true) );
		String actual = header.parseIPFromHeader(oneHeader); 
		assertEquals(expected, actual);

		// Test ipv6.eml
		testFile = new File(folder, "ipv6.eml");
		header = new EmailHeader(testFile);
		oneHeader = header.getFirstHeader("Received");
		assertNotNull(oneHeader);
		actual = header.parseIPFromHeader(oneHeader); 
		expected = "2001:db8:be:d:cc13:e0d5:abc2:cba3";
		assertEquals(expected, actual);

		// Test hostNameInHeader.eml
		testFile = new File(folder, "hostNameInHeader.eml");
		header = new EmailHeader(testFile);
		oneHeader = header.getFirstHeader("Received");
		assertNotNull(oneHeader);
		actual = header.parseIPFromHeader(oneHeader); 
		expected = "203.0.113.83";
		assertEquals(expected, actual);
	}
	
	public void testGetFirstReceivedIP() {
		File folder = new File( "TestData" );
		
		// Test hostNameInHeader.eml
		File testFile = new File(folder, "hostNameInHeader.eml");
		EmailHeader header = new EmailHeader(testFile);
		// The header is fetched only to assert that it exists; getFirstReceivedIP is called
		// without it.
		String oneHeader = header.getFirstHeader("Received");
		assertNotNull(oneHeader);
		String actual = header.getFirstReceivedIP(); 
		String expected = "203.0.113.83";
		assertEquals(expected, actual);
		
		// Test noIPInHeader.eml
		testFile = new File(folder, "noIPInHeader.eml");
		header = new EmailHeader(testFile);
		oneHeader = header.getFirstHeader("Received");
		// This file still has a Received header, so the null expected below comes from the header
		// holding no address, not from the header being absent.
		assertNotNull(oneHeader);
		actual = header.getFirstReceivedIP(); 
		assertNull(actual);
		
	}


}
