/*
 * Checks IpAddressMatcher on IPv6 and IPv4 ranges in CIDR form, plus an exact match between two
 * spellings of one IPv6 address.
 */
package com.velronia.commons.net;

import junit.framework.TestCase;

public class IpAddressMatcherTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testMatches() {
		// A /120 prefix fixes 120 of 128 bits, leaving the last 8 free, so ...1400 through ...14ff
		// are expected to match and ...1500 is not.
		String cidr = "2001:19f0:5401:1f77:5400:1ff:feca:1470/120";
		String address = "2001:19f0:5401:1f77:5400:1ff:feca:1401";
		
		IpAddressMatcher matcher;
		boolean actual;
		
		matcher = new IpAddressMatcher(cidr);
		actual = matcher.matches(address);
		assertTrue(actual);
		
		
		
		cidr = "2001:19f0:5401:1f77:5400:1ff:feca:1470/120";
		address = "2001:19f0:5401:1f77:5400:1ff:feca:14ff";
		
		matcher = new IpAddressMatcher(cidr);
		actual = matcher.matches(address);
		assertTrue(actual);
		
		
		cidr = "2001:19f0:5401:1f77:5400:1ff:feca:1470/120";
		address = "2001:19f0:5401:1f77:5400:1ff:feca:1500";
		
		matcher = new IpAddressMatcher(cidr);
		actual = matcher.matches(address);
		assertFalse(actual);

		// A /29 prefix leaves 3 free bits, an 8-address block .0 to .7, so .7 is inside and .8 is
		// outside.
		cidr = "192.168.1.2/29";
		address = "192.168.1.7";
		
		matcher = new IpAddressMatcher(cidr);
		actual = matcher.matches(address);
		assertTrue(actual);
		
		cidr = "192.168.1.2/29";
		address = "192.168.1.8";

		matcher = new IpAddressMatcher(cidr);
		actual = matcher.matches(address);
		assertFalse(actual);

		// With no prefix, the full and compressed forms of the same address are expected to match.
		cidr = "0:0:0:0:0:0:0:1";
		address = "::1";
		matcher = new IpAddressMatcher(cidr);
		actual = matcher.matches(address);
		assertTrue(actual);
		
		
	}

}
