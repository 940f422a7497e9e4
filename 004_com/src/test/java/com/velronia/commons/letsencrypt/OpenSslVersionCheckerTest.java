/*
 * Runs OpenSslVersionChecker on three paths and expects codes 1, -1 and -2.
 */
package com.velronia.commons.letsencrypt;

import junit.framework.TestCase;

public class OpenSslVersionCheckerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
    
	public void testVersionCheck() {
		int isItOk = new OpenSslVersionChecker().checkVersion(unnamed.h.k(""));
		assertEquals(1, isItOk);
		
		// The checker returns -1 only for a missing path on a Mac.
		isItOk = new OpenSslVersionChecker().checkVersion(unnamed.h.k(""));
		assertEquals(-1, isItOk);

		isItOk = new OpenSslVersionChecker().checkVersion(unnamed.h.k(""));
		assertEquals(-2, isItOk);
	}

}
