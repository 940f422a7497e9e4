/*
 * Calls checkOpenSslVersion on three executable paths and expects 1, -1 and -2 in turn. The
 * results depend on the test machine: -1 needs a missing file on a Unix system, and -2 needs an
 * executable that exits with a nonzero code.
 */
package com.velronia.commons.letsencrypt;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class OpenSslVersionCheckerTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testOpenSslVersionCheck() {

		OpenSslVersionChecker checker = new OpenSslVersionChecker();
		int result = checker.checkOpenSslVersion(StringDecoder.decode(""));
		assertEquals(1, result);

		result = new OpenSslVersionChecker().checkOpenSslVersion(StringDecoder.decode(""));
		assertEquals(-1, result);

		result = new OpenSslVersionChecker().checkOpenSslVersion(StringDecoder.decode(""));
		assertEquals(-2, result);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
