/*
 * JUnit 3 tests for IpAddressUtils covering name resolution to IPv4 text, dotted-address and
 * prefix arithmetic, pattern matching, bound expansion and host normalization. Each test method
 * runs independently, and setUp and tearDown only delegate to TestCase.
 */
package com.velronia.dns;

import com.velronia.util.FileUtils;
import com.velronia.crypto.AppCheckedException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class AddressUtilsTest extends TestCase {

	public void testNormalize() {
		// toIpv4Address returns null when the lookup fails or yields an Inet6Address, so this
		// input must fall into one of those cases; the later inputs must resolve to an
		// Inet4Address and come back as its host address text.
		assertNull( IpAddressUtils.toIpv4Address( StringDecoder.decodeString("") ) );
		String result1 = IpAddressUtils.toIpv4Address( StringDecoder.decodeString("") );
		assertNotNull( result1 );
		assertEquals( StringDecoder.decodeString(""), result1 );
		String result2 = IpAddressUtils.toIpv4Address( StringDecoder.decodeString("") );
		assertNotNull( result2 );
		assertEquals( StringDecoder.decodeString(""), result2 );
		String result3 = IpAddressUtils.toIpv4Address( StringDecoder.decodeString("") );
		assertNotNull( result3 );
		assertEquals("", result3 );
	}
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testIpToLong() {
		
		String addr1 = StringDecoder.decodeString("");
		String addr2 = StringDecoder.decodeString("");
		String addr3 = StringDecoder.decodeString("");
		
		try {
			
			// ipPrefixToLong weighs only the first three tokens, by 256^3, 256^2 and 256, and
			// never reads the fourth, so addresses that differ only in their last octet give equal
			// values.
			long long1 = IpAddressUtils.ipPrefixToLong ( addr1 );
			long long2 = IpAddressUtils.ipPrefixToLong ( addr2 );
			assertEquals (long1, long2);

			long long3 = IpAddressUtils.ipPrefixToLong ( addr3 );
			assertTrue(long3 != long2);
			assertEquals(
				IpAddressUtils.ipPrefixToLong( StringDecoder.decodeString("")),
				IpAddressUtils.ipPrefixToLong( StringDecoder.decodeString(""))
			);
			
		} catch (Exception ex) {
			// Any exception fails the test, including AppCheckedException for input that is empty
			// or not four tokens, and NumberFormatException from a non-numeric octet.
			fail (ex.getMessage());
		}
		
	}

	public void testMatch() {
		

		// matchesPattern tries, in order, a prefix match for patterns with the checked ending,
		// CIDR matching when a system property selects it, subnet ranges for patterns containing
		// '/', file-style patterns, and then case-insensitive equality.
		assertTrue( IpAddressUtils.matchesPattern( StringDecoder.decodeString(""), StringDecoder.decodeString("")));
		assertFalse( IpAddressUtils.matchesPattern( StringDecoder.decodeString(""), StringDecoder.decodeString("")));
		
		assertTrue( IpAddressUtils.matchesPattern( StringDecoder.decodeString(""), StringDecoder.decodeString("")));
		assertTrue( IpAddressUtils.matchesPattern( StringDecoder.decodeString(""), StringDecoder.decodeString("")));
		assertTrue( IpAddressUtils.matchesPattern( StringDecoder.decodeString(""), StringDecoder.decodeString("")));
		assertFalse( IpAddressUtils.matchesPattern( StringDecoder.decodeString(""), StringDecoder.decodeString("")));
		assertTrue( IpAddressUtils.matchesPattern( StringDecoder.decodeString(""), StringDecoder.decodeString("")));
		assertFalse( IpAddressUtils.matchesPattern( StringDecoder.decodeString(""), StringDecoder.decodeString("")));
		
		assertFalse( IpAddressUtils.matchesPattern( null, StringDecoder.decodeString("")));
		assertFalse( IpAddressUtils.matchesPattern( StringDecoder.decodeString(""), null));

		// resolveAddress returns the subnet's low address when the flag is true and its high
		// address when it is false, with inclusive bounds. For the suffixed form, each empty dot
		// segment is filled according to the flag.
		assertEquals(StringDecoder.decodeString(""), IpAddressUtils.resolveAddress ( StringDecoder.decodeString(""), true));
		assertEquals(StringDecoder.decodeString(""), IpAddressUtils.resolveAddress ( StringDecoder.decodeString(""), false));
		assertEquals(StringDecoder.decodeString(""), IpAddressUtils.resolveAddress ( StringDecoder.decodeString(""), true));
		assertEquals(StringDecoder.decodeString(""), IpAddressUtils.resolveAddress ( StringDecoder.decodeString(""), false));
		assertEquals(StringDecoder.decodeString(""), IpAddressUtils.resolveAddress ( StringDecoder.decodeString(""), false));
		assertEquals(StringDecoder.decodeString(""), IpAddressUtils.resolveAddress ( StringDecoder.decodeString(""), false));
		assertEquals(StringDecoder.decodeString(""), IpAddressUtils.resolveAddress ( StringDecoder.decodeString(""), true));
		assertEquals(StringDecoder.decodeString(""), IpAddressUtils.resolveAddress ( StringDecoder.decodeString(""), true));
    }


	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAddressToLong() { 
		StringDecoder.decodeString("");
		System.out.println ( StringDecoder.decodeString(""));
		try {
			// ipToLong weighs the first octet by 256^3 down to the last octet by 1, so each
			// expected value is the sum of the four octets multiplied by these weights.
			assertEquals( 3221225472L, IpAddressUtils.ipToLong( StringDecoder.decodeString("")));
		} catch (AppCheckedException ace) {
			fail (ace.getMessage());
		}
		try {
			assertEquals( 3232235776L, IpAddressUtils.ipToLong( StringDecoder.decodeString("")));
		} catch (AppCheckedException ace) {
			fail (ace.getMessage());
		}
			
		try {
			assertEquals( 3232235826L, IpAddressUtils.ipToLong( StringDecoder.decodeString("")));
		} catch (AppCheckedException ace) {
			fail (ace.getMessage());
		}
		try {
			assertEquals( 3232235826L, IpAddressUtils.ipToLong( StringDecoder.decodeString("")));
		} catch (AppCheckedException ace) {
			fail (ace.getMessage());
		}
	}

	public void testFormat() {
		// Results that can vary, such as a random pick from a comma-separated list or a resolved
		// name, are checked for containment in the expected text rather than for equality.
		assertTrue( StringDecoder.decodeString("").contains(
				( new IpAddressUtils() ).normalizeAddress( StringDecoder.decodeString(""))));
		assertTrue( StringDecoder.decodeString("").contains(
				FileUtils.truncate(( new IpAddressUtils()).normalizeAddress( StringDecoder.decodeString("")), 4)));
		assertTrue( StringDecoder.decodeString("").contains(
				( new IpAddressUtils()).normalizeAddress( StringDecoder.decodeString(""))));
		// The exact checks cover fixed paths: a single colon splits off a port that is appended
		// again, IPv4 literals and multi-colon text come back as given, and an unresolved name
		// falls back to the input.
		assertEquals( StringDecoder.decodeString(""), (new IpAddressUtils()).normalizeAddress( StringDecoder.decodeString("")));
		assertEquals( StringDecoder.decodeString(""), (new IpAddressUtils()).normalizeAddress( StringDecoder.decodeString("")));
		assertEquals( StringDecoder.decodeString(""), (new IpAddressUtils()).normalizeAddress( StringDecoder.decodeString("")));
		assertEquals( StringDecoder.decodeString(""), (new IpAddressUtils()).normalizeAddress( StringDecoder.decodeString("")));
		assertEquals( StringDecoder.decodeString(""), (new IpAddressUtils()).normalizeAddress( StringDecoder.decodeString("")));
		assertEquals( StringDecoder.decodeString(""), (new IpAddressUtils()).normalizeAddress( StringDecoder.decodeString("")));
	}

}
