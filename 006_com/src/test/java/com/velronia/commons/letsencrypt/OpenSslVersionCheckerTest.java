/*
 * Runs checkVersion on three executable paths, expecting 1, then -1 for a path missing on an
 * isOsFamilyA platform, then -2 for one that runs but exits non-zero. The outcome depends on what
 * the test machine has installed.
 */
package com.velronia.commons.letsencrypt;

import junit.framework.TestCase;

public class OpenSslVersionCheckerTest extends TestCase {

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCheckVersion() {
		int l = new OpenSslVersionChecker().checkVersion(unnamed.I.d(""));
		assertEquals(1, l);
		l = new OpenSslVersionChecker().checkVersion(unnamed.I.d(""));
		assertEquals(-1, l);
		l = new OpenSslVersionChecker().checkVersion(unnamed.I.d(""));
		assertEquals(-2, l);
	}

}
