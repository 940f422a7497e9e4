/*
 * Runs a single live check of HostInfo: it loads a URL through loadStrict, asserts that the status
 * text is not empty and prints it with the result code, and an ErrorCodeException fails the test.
 */
package com.velronia.http;

import com.velronia.crypto.ErrorCodeException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class HostInfoTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testHostInfo(){
		HostInfo info = new HostInfo();
		try {
			info.loadStrict(StringDecoder.decode((""))) ;
			// An empty status text means getHeader found no loaded header, so this also shows that
			// load got past the fetch.
			assertTrue(info.getStatusText().length() > 0);
			System.out.println(StringDecoder.decode((""))
						+info.getStatusText());
			
			System.out.println(StringDecoder.decode((""))+info.getResultCode());
		} catch (ErrorCodeException ex) {
			fail(ex.getMessage());
		}
	}
}
