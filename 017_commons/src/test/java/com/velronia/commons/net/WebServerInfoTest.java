/*
 * Calls WebServerInfo.connect against a live site over the network and passes only when a
 * non-empty Server header comes back; the printed response code is taken from the xx-response-code
 * header.
 */
package com.velronia.commons.net;

import com.velronia.commons.exception.VelroniaException;

import junit.framework.TestCase;

public class WebServerInfoTest extends TestCase {

	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testConnect() {
		WebServerInfo info = new WebServerInfo();
		try {
			info.connect("http://cnn.com");
			assertTrue(info.getServer().length() > 0);
			System.out.println("Server: " + info.getServer());
			System.out.println("Response Code: " + info.getResponseCode());
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}

}
