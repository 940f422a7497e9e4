/*
 * Unit test checking MessageSearcher.stripSubAddress on several addresses against the forms
 * expected once the subaddress is removed.
 */
package com.velronia.xeams.index;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class MessageSearcherTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
	
	@Test
	public void testStripSubAddress() {
		String e = StringDecoder.decode("");
		String oe = StringDecoder.decode("");
		// stripSubAddress is package-private, so the test shares its package to call it. A new
		// MessageSearcher has an empty filter and needs no setup.
		MessageSearcher obj = new MessageSearcher();
		Assert.assertEquals(oe, obj.stripSubAddress(e));
		
		e = StringDecoder.decode("");
		Assert.assertEquals(StringDecoder.decode(""), obj.stripSubAddress(e));
		
		e = StringDecoder.decode("");
		Assert.assertEquals(StringDecoder.decode(""), obj.stripSubAddress(e));
		
		e = StringDecoder.decode("");
		Assert.assertEquals(StringDecoder.decode(""), obj.stripSubAddress(e));
		
		e = StringDecoder.decode("");
		Assert.assertEquals(StringDecoder.decode(""), obj.stripSubAddress(e));
		
		Assert.assertEquals("", obj.stripSubAddress(StringDecoder.decode("")));
	}
}
