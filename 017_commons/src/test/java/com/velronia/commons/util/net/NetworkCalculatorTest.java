/*
 * Runs the static and instance helpers of NetworkCalculator through TestCase methods, each feeding
 * literal inputs and asserting the converted or matched result. Some cases in testGetSingleIP
 * resolve host names through DNSLookup, so their outcome depends on the DNS answers available when
 * the test runs.
 */
package com.velronia.commons.util.net;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;

import junit.framework.TestCase;

public class NetworkCalculatorTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testGetSingleIP(){
		// The input has four comma-separated entries, so getSingleIP takes the CSV branch and
		// returns one of them at random; contains() against the hyphen-joined string only checks
		// that the pick is one of the four.
		String ip = "1.2.3.4 , 10.11.12.13 , 20.30.40.50 , 50.60.70.80";
		String expected = "1.2.3.4-10.11.12.13-20.30.40.50-50.60.70.80";
		String actual = new NetworkCalculator().getSingleIP(ip);
		assertTrue(expected.contains(actual));
		
		// A single colon splits off ":587" as the port before the host is looked up, and that port
		// is appended to the resolved address.
		ip = "relay.customer.example:587";
		expected = "203.0.113.165 203.0.113.166 203.0.113.167";
		actual = new NetworkCalculator().getSingleIP(ip);
		assertTrue(expected.contains(TGlob.truncateString(actual, 4)));
		
		// Without a port, the resolved address must be one of the three listed values; which one
		// comes back depends on the lookup.
		ip = "relay.customer.example";
		expected = "203.0.113.165 203.0.113.166 203.0.113.167";
		actual = new NetworkCalculator().getSingleIP(ip);
		assertTrue(expected.contains(actual));
		
		ip = "mail.vendor.example";
		expected = "203.0.113.54";
		actual = new NetworkCalculator().getSingleIP(ip);
		assertEquals(expected, actual);
		
		// More than one colon means no port is split off, so the bracketed form comes back
		// unchanged, through either the valid-IP branch or the IPv6 branch.
		ip = "[fe80::7b67:a8f5:8fe0:937d]:587";
		expected = "[fe80::7b67:a8f5:8fe0:937d]:587";
		actual = new NetworkCalculator().getSingleIP(ip);
		assertEquals(expected, actual);
		
		ip = "fe80::7b67:a8f5:8fe0:937d";
		expected = "fe80::7b67:a8f5:8fe0:937d";
		actual = new NetworkCalculator().getSingleIP(ip);
		assertEquals(expected, actual);
		
		
		ip = "1.2.3.4:587";
		expected = "1.2.3.4:587";
		actual = new NetworkCalculator().getSingleIP(ip);
		assertEquals(expected, actual);
		
		ip = "1.2.3.4:587";
		expected = "1.2.3.4:587";
		actual = new NetworkCalculator().getSingleIP(ip);
		assertEquals(expected, actual);
		
		ip = "1.2.3.4";
		expected = "1.2.3.4";
		actual = new NetworkCalculator().getSingleIP(ip);
		assertEquals(expected, actual);
	}

	public void testIsAddressInRange(){
		// Test exact address
		assertTrue(NetworkCalculator.isAddressInRange("192.168.1.3", "192.168.1.3"));
		assertFalse(NetworkCalculator.isAddressInRange("192.168.1.3", "192.168.1.1"));
		
		// Test * at the end
		assertTrue(NetworkCalculator.isAddressInRange("192.168.1.3", "192.168.1.*"));
		// A trailing '*' is a plain prefix test, so "192.168.*" matches any address that starts
		// with "192.168.".
		assertTrue(NetworkCalculator.isAddressInRange("192.168.1.3", "192.168.*"));
		
		// Test CIDR
		assertTrue(NetworkCalculator.isAddressInRange("192.168.1.3", "192.168.1.3/32"));
		assertFalse(NetworkCalculator.isAddressInRange("192.168.1.4", "192.168.1.3/32"));
		
		// A /29 clears the last three bits of .186, giving the block .184 to .191, so .187 is
		// inside it and .181 is outside it.
		assertTrue(NetworkCalculator.isAddressInRange("203.0.113.187", "203.0.113.186/29"));
		assertFalse(NetworkCalculator.isAddressInRange("203.0.113.181", "203.0.113.186/29"));
		
		assertFalse(NetworkCalculator.isAddressInRange(null, "203.0.113.186/29"));
		assertFalse(NetworkCalculator.isAddressInRange("203.0.113.118", null));
		
		
		
		assertEquals("192.168.1.0", NetworkCalculator.getStartingEndingIPFromRange("192.168.1.*", true));
		assertEquals("192.168.1.255", NetworkCalculator.getStartingEndingIPFromRange("192.168.1.*", false));

		// The '*' is trimmed and the octets missing after "192.168." are filled with 0 for the
		// start and 255 for the end.
		assertEquals("192.168.0.0", NetworkCalculator.getStartingEndingIPFromRange("192.168.*", true));
		assertEquals("192.168.255.255", NetworkCalculator.getStartingEndingIPFromRange("192.168.*", false));
		
		// setInclusiveHostCount(true) makes the low and high addresses include the network and
		// broadcast addresses, so any host inside the /24 yields the same bounds.
		assertEquals("192.168.1.255", NetworkCalculator.getStartingEndingIPFromRange("192.168.1.0/24", false));
		assertEquals("192.168.1.255", NetworkCalculator.getStartingEndingIPFromRange("192.168.1.100/24", false));
		
		assertEquals("192.168.1.0", NetworkCalculator.getStartingEndingIPFromRange("192.168.1.0/24", true));
		assertEquals("192.168.1.0", NetworkCalculator.getStartingEndingIPFromRange("192.168.1.100/24", true));
	}

	public void testIpv6Toipv4(){
		// A global IPv6 literal parses to an Inet6Address, so null is returned; the IPv4-mapped
		// forms below parse to an Inet4Address and come back in dotted form.
		String input = "2607:f8b0:400e:c05::230";
		String output = NetworkCalculator.ipv6Toipv4(input);
		assertNull(output);
		
		input = "0:0:0:0:0:FFFF:CB00:71BE";
		output = NetworkCalculator.ipv6Toipv4(input);
		assertNotNull(output);
		assertEquals("203.0.113.190", output);

		input = "0:0:0:0:0:ffff:c0a8:101";
		output = NetworkCalculator.ipv6Toipv4(input);
		assertNotNull(output);
		assertEquals("192.168.1.1", output);
		
		input = "0:0:0:0:0:ffff:7f00:1";
		output = NetworkCalculator.ipv6Toipv4(input);
		assertNotNull(output);
		assertEquals("127.0.0.1", output);
		
	}
	
	public void testIp2long(){
		String input = "192.168.1.50";

		System.out.println("Max long: ["+Long.MAX_VALUE+"]");
		try {
			input = "192.*";
			long expected = 3221225472L; 
			long actual = NetworkCalculator.ip2long(input);
			assertEquals(expected, actual);
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		
		try {
			input = "192.168.1.*";
			long expected = 3232235776L; 
			long actual = NetworkCalculator.ip2long(input);
			assertEquals(expected, actual);
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		
		try {
			// The "/24" suffix is cut off before conversion, so the result equals that of the
			// plain address, 3232235776 + 50.
			input = "192.168.1.50/24";
			long expected = 3232235826L; 
			long actual = NetworkCalculator.ip2long(input);
			assertEquals(expected, actual);
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		
		try {
			input = "192.168.1.50";
			long expected = 3232235826L; 
			long actual = NetworkCalculator.ip2long(input);
			assertEquals(expected, actual);
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}

	}
	
	public void testIp2longClassC(){
		String ipOne = "192.168.1.30";
		String ipTwo = "192.168.1.0";
		String ipThree = "192.168.2.255";
		
		try {
			// Only the first three octets are weighted, by 256³, 256² and 256, so .30 and .0 in
			// 192.168.1 map to the same value while a different third octet does not.
			long expected1 = NetworkCalculator.ip2longClassC(ipOne);
			long expected2 = NetworkCalculator.ip2longClassC(ipTwo);
			assertEquals(expected1, expected2);
		
			long expected3 = NetworkCalculator.ip2longClassC(ipThree);
			assertTrue(expected3 != expected2);
			
			assertEquals(NetworkCalculator.ip2longClassC("192.168.2.255"), NetworkCalculator.ip2longClassC("192.168.2.0"));
			
			
		} catch(Exception e) {
			fail(e.getMessage());
		}
	}
}
