/*
 * Looks up DNS text for an address's reversed name with a suffix appended, prints it, then asserts
 * that AccessGuard reports a key as over its limit.
 */
package com.velronia.commons.throttle;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.DnsResolver;

import junit.framework.TestCase;

public class NetUtilsTest extends TestCase {

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testRequest() {
		String ip = unnamed.I.d("");

		try {
			String dnsBL = DnsResolver.reverseName( ip ) + unnamed.I.d("");
			
			String txt = DnsResolver.getInstance().lookupText("", dnsBL );
			System.out.println( txt );
			boolean overLimit = AccessGuard.getInstance().isOverLimit( unnamed.I.d(""), false, 5 );
			assertTrue( overLimit );
			
		} catch (InvalidInputException e) {
			// An InvalidInputException is only printed, so the test still passes when one is
			// thrown before the assertion.
			e.printStackTrace();
		}// end try
	}

	@Override
	protected void setUp() throws Exception {
		System.setProperty("", unnamed.I.d(""));

		super.setUp();
	}

}
