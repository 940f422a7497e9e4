/*
 * Sets a system property before each test, then queries DNS for a fixed address and expects a
 * fixed key at level 5 to exceed its limit.
 */
package com.velronia.commons.l;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.DnsLookup;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class UsageTrackerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		System.setProperty("", StringDecoder.decode(""));
		super.setUp();
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testRemoteValidation() {
		String ip = StringDecoder.decode("");
		try {
			String reverse = DnsLookup.toReverseName(ip) + StringDecoder.decode("");
			String org = DnsLookup.getInstance().queryName("", reverse);
			System.out.println(org);
			// The level 5 limit is never set, so it stays 0 and the check passes once the remote
			// list has loaded this key.
			assertTrue(UsageTracker.getInstance().exceedsLimit(StringDecoder.decode(""), false, 5));
		} catch (InvalidInputException e) {
			e.printStackTrace();
		}
	}
}
