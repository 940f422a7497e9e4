/*
 * Runs DNS lookups against real names, printing the dnsJava results from DNSLookupViaDnsJava next
 * to the JNDI results from DNSLookup.lookupAll for MX, A, PTR and TXT records. Reverse lookup and
 * IP reversal are checked with assertions. All results depend on network access and published DNS
 * data.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;

import java.util.List;

import junit.framework.TestCase;

public class DNSLookupTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testLookupAllStringStringStringArray () {

		long startTime = System.currentTimeMillis ();
		List <String> answer = DNSLookup.getInstance ().lookupAllMX (null, "sample-isp.example");
		for (String oneMX: answer) 
			System.out.println (oneMX);

		long endTime = System.currentTimeMillis ();
		System.out.println ("Total time: " + (endTime - startTime));
	}

	private void checkIPv6Lookup () {
		String input = "mail-lj1-x22f.google.com";
		String expected = "2a00:1450:4864:20:0:0:0:22f";
		// The forward lookup is expected to give the IPv6 address in expanded form, with zero
		// groups written out rather than collapsed to ::.
		String actual = DNSLookup.getInstance ().lookupAForIPv6 (null, input);
		
		assertEquals (expected, actual);
		
	}
	
	public void testGetHostNameThruDNS () {
		
		String input = "2a00:1450:4864:20:0:0:0:22f";
		// Reverse-resolves an IPv6 literal and expects the host name that checkIPv6Lookup maps
		// back to the same address, so the two checks form a round trip.
		String actual = DNSLookup.getHostNameThruDNS (input);
		String expected = "mail-lj1-x22f.google.com";
		assertEquals (expected, actual);
		
		
		input = "203.0.113.26";
		actual = DNSLookup.getHostNameThruDNS (input);
		
		
		checkIPv6Lookup ();
		
		
		input = "201.32.35.78";
		expected = "78.35.32.201";
		try {
			actual = DNSLookup.reverseIP (input, false);
		} catch (InvalidInputException e) {
			fail (e.getMessage ());
		}
		assertEquals (expected, actual);
		
		
		// below simulates invalid IP. IP has one invalid octet value above 255
		input = "201.532.35.78";
		expected = "78.35.32.201";
		try {
			actual = DNSLookup.reverseIP (input, false);
			// Reaching fail means the octet 532, above 255, was accepted; the expected
			// InvalidInputException skips past it.
			fail (input + " is an invalid IP.");
		} catch (InvalidInputException e) {}
		
	}
	
	public void testLookupViaDnsJava () {
		
		// isAvailable looks up the dnsJava Lookup(String, int) constructor by reflection and
		// caches the outcome, so the rest of this test needs the library on the classpath.
		assertTrue (DNSLookupViaDnsJava.getInstance ().isAvailable());
		String domainName = "hotmail.com";
		
		// Read MX via dnsJava
		List <String> results = DNSLookupViaDnsJava.getInstance ().lookup (null, domainName, "MX");
		// A null server leaves the dns.search property untouched; each MX record comes back as its
		// priority, a space and the target name, or as NOTFOUND or ERROR.
		System.out.println ("Displaying MX results via DNSJava");
		System.out.println ("------------------------------");
		for (String oneResult: results) {
			System.out.println (oneResult);
		}
		System.out.println ("");
		
		
		// read MX via JNDI
		System.out.println ("Displaying MX results via JNDI");
		System.out.println ("---------------------------");
		String [] aType = {"MX"};
		// The same one-element type array is reused for the later JNDI calls, with its entry
		// swapped to A, PTR and TXT.
		results = DNSLookup.getInstance ().lookupAll (null, domainName, aType);
		for (String oneResult: results) {
			System.out.println (oneResult);
		}
		System.out.println ("");
		System.out.println ("");
		
		
		
		domainName = "mx4.hotmail.com";
		
		// Read A from dnsJava
		results = DNSLookupViaDnsJava.getInstance ().lookup (null, domainName, "A");
		System.out.println ("Displaying A results via DNSJava");
		System.out.println ("------------------------------");
		for (String oneResult: results) {
			System.out.println (oneResult);
		}
		System.out.println ("");
		
		
		// Read A from JNDI
		System.out.println ("Displaying A results via JNDI");
		System.out.println ("---------------------------");
		aType [0] = "A";
		results = DNSLookup.getInstance ().lookupAll (null, domainName, aType);
		for (String oneResult: results) {
			System.out.println (oneResult);
		}
		System.out.println ("");
		System.out.println ("");
		
		
		
		// Read PTR from dnsJava
		try {
			// A PTR query needs the reversed address with .in-addr.arpa appended; if the address
			// is rejected the test prints the error and returns early.
			domainName = DNSLookup.reverseIP ("203.0.113.181") + ".in-addr.arpa";
		} catch (InvalidInputException e) {
			System.out.println ("Error: " + e.getMessage());
			return;
		}
		results = DNSLookupViaDnsJava.getInstance ().lookup (null, domainName, "PTR");
		System.out.println ("Displaying PTR results via DNSJava");
		System.out.println ("------------------------------");
		if (results != null) {
			for (String oneResult: results) {
				System.out.println (oneResult);
			}
		}
		System.out.println ("");
		
		
		// Read PTR via JNDI
		System.out.println ("Displaying PTR results via JNDI");
		System.out.println ("---------------------------");
		aType [0] = "PTR";
		results = DNSLookup.getInstance ().lookupAll (null, domainName, aType);
		for (String oneResult: results) {
			System.out.println (oneResult);
		}
		System.out.println ("");
		System.out.println ("");
		
	
		
		// Read TXT via dnsJava
		domainName = "vendor.example";
		// Each string inside a TXT record becomes its own entry in the result list.
		results = DNSLookupViaDnsJava.getInstance ().lookup (null, domainName, "TXT");
		System.out.println ("Displaying TXT results via DNSJava");
		System.out.println ("------------------------------");
		for (String oneResult: results) {
			System.out.println (oneResult);
		}
		System.out.println ("");
		
		
		// read TXT via JNDI
		System.out.println ("Displaying TXT results via JNDI");
		System.out.println ("---------------------------");
		aType [0] = "TXT";
		results = DNSLookup.getInstance ().lookupAll (null, domainName, aType);
		for (String oneResult: results) {
			System.out.println (oneResult);
		}
		
		
	}
}
