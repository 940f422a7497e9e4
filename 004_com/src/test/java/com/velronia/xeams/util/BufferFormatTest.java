/*
 * Checks that UrlFetcher.fetchUrlInto, given a decoded URL and an empty buffer, returns the
 * expected string.
 */
package com.velronia.xeams.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class BufferFormatTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testBufferFormat() {
		
		StringBuffer buf = new StringBuffer();
		String url = StringDecoder.decode("");
		// The returned value overwrites url, so the assertion tests the method's result.
		url = UrlFetcher.fetchUrlInto(url, buf);
		Assert.assertEquals("", url);
	}

}
