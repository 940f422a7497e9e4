/*
 * Fetches a live page over the network and runs it through replaceRelativeResourceToAbsolute. The
 * test asserts nothing, so it fails only when building the URL, the fetch or the rewrite throws.
 */
package com.velronia.commons.net.crawler;

import com.velronia.commons.util.TGlob;

import java.net.URL;

import junit.framework.TestCase;

public class HTMLPageUtilsTest extends TestCase {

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

	/*
	 * Test method for
	 * 'com.velronia.commons.net.crawler.HTMLPageUtils.replaceRelativeResourceToAbsolute(URL,
	 * String, String)'
	 */
	public void testReplaceRelativeResourceToAbsolute() {
		String remoteUrlString = "http://www.site.example/Home.htm";
		try {
			URL remoteUrl = new URL(remoteUrlString);
			String answer = TGlob.fetchUrl(remoteUrlString);
			answer = new HTMLPageUtils().replaceRelativeResourceToAbsolute(remoteUrl, remoteUrlString, answer);

		} catch (Exception e) {
			// Any failure, including a network error, is rethrown unchecked with only its message,
			// so the original stack trace is lost.
			throw new RuntimeException(e.getMessage());
		}

	}
}
