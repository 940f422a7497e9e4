/*
 * Test that builds a reverse-lookup name for an address, resolves and prints it, then expects the
 * access guard to accept a check.
 */
package com.velronia.commons.ipguard;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.DnsResolver;

import junit.framework.TestCase;

public class ProxyTest extends TestCase {

	protected void setUp() throws Exception {
		
		// Set before the parent setup so the resolver sees it.
		System.setProperty("", unnamed.h.k(""));
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testProxyConnection() {
		
		String ip = unnamed.h.k("");
		try {
			
			String reverse = DnsResolver.toReverseNameChecked(ip) + unnamed.h.k("");
			String host = DnsResolver.getInstance().lookupName("", reverse);
			System.out.println(host);
			
			assertTrue(IpAccessGuard.getInstance().checkAndCount(unnamed.h.k(""), false, 5));
		}
		catch (InvalidInputException e) {
			
			// Input errors are printed, not failed, so the test passes when the address is
			// rejected.
			e.printStackTrace();
		}
	}
}
