/*
 * Runs a HostLookup on a host name from StringDecoder, asserts a non-empty address summary and
 * prints it with the error code; a VelroniaException fails the test, and setUp and tearDown only
 * delegate.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class HostLookupTest extends TestCase {

	public void testLookup() {
		HostLookup hl= new HostLookup();
		try {
			hl.lookup(StringDecoder.decode("")); //$NON-NLS-1$
			assertTrue( hl.getAddressSummary().length()> 0);
			System.out.println(StringDecoder.decode("")+hl.getAddressSummary()); //$NON-NLS-1$
			System.out.println(StringDecoder.decode("")+hl.getErrorCode()); //$NON-NLS-1$
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}

	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

}
