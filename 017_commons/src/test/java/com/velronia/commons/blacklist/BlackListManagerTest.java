/*
 * Checks that Tor exit nodes are blocked: setUp turns Tor blocking on, then the test prints a
 * DNSBL lookup result and asks the BlackListManager singleton whether an address is blacklisted
 * under the Tor source.
 */
package com.velronia.commons.blacklist;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.DNSLookup;

import junit.framework.TestCase;

public class BlackListManagerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		// This must be set before isBlackListed runs, because initializeTor returns early unless
		// the property is true.
		System.setProperty("block.torred.ip", "true");
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test method for
	 * {@link com.velronia.commons.blacklist.BlackListManager#isBlackListed(java.lang.String, boolean, int)}.
	 */
	public void testIsBlackListed() {
		String ip = "203.0.113.10";
		String fullDNSBLIP;
		String ipFromDNSBL;
		try {
			fullDNSBLIP = DNSLookup.reverseIP(ip) + ".dnsbl.tornevall.org";
			ipFromDNSBL = DNSLookup.getInstance().lookupA("", fullDNSBLIP);
		

		System.out.println(ipFromDNSBL);

		// No minimum is set for SOURCE_TOR, so the threshold is 0 and a newly loaded Tor entry
		// (hitCount 1) passes, since 1 > 0.
		boolean isitblackListed = BlackListManager.getInstance().isBlackListed("104.244.74.78", false, BlackListManager.BlackListRecordHolder.SOURCE_TOR);
		assertTrue(isitblackListed);
		} catch (InvalidInputException e) {
			
			e.printStackTrace();
		}
	}

}
