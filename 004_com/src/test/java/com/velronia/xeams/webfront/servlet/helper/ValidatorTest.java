/*
 * Exercises the shared RecentValueCache, expecting addIfAbsent to return true for values it
 * accepts and false for ones it rejects. Thirty distinct numeric strings are added first, followed
 * by three decoded values. The final call expects "0", added first, to be accepted again.
 */
package com.velronia.xeams.webfront.servlet.helper;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class ValidatorTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testValidation() {
		int i = 0;
		// Adds "0" through "29", each of which must be accepted.
		for (; i < 30; ) {
			int j = i;
			i++;
			Assert.assertTrue(RecentValueCache.getInstance().addIfAbsent("" + j));
		}
		// Of the next three calls, the first and third are expected to be rejected and the second
		// accepted.
		Assert.assertFalse(RecentValueCache.getInstance().addIfAbsent(StringDecoder.decode("")));
		Assert.assertTrue(RecentValueCache.getInstance().addIfAbsent(StringDecoder.decode("")));
		Assert.assertFalse(RecentValueCache.getInstance().addIfAbsent(StringDecoder.decode("")));
		Assert.assertTrue(RecentValueCache.getInstance().addIfAbsent("0"));
	}

}
