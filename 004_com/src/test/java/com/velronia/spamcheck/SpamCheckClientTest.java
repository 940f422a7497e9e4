/*
 * JUnit 4 test that makes three check calls on one client in sequence. It depends on state carried
 * over from one call to the next, and before each test it sets the system property that check
 * reads when it builds its URL.
 */
package com.velronia.spamcheck;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class SpamCheckClientTest {

	@Before
	public void setUp() throws Exception {
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
	}

	@After
	public void tearDown() throws Exception {
	}
	
	@Test
	public void testCheckResult() {
		// The same client is used for all three calls on purpose, so values from the first call
		// are still there when the later calls are checked.
		SpamCheckClient sc = new SpamCheckClient(0x27);
		Assert.assertTrue(sc.check(StringDecoder.decode("")));
		Assert.assertFalse(sc.check(StringDecoder.decode("")));
		// After a false result with code 2, score 10 and flagged true can only come from the first
		// call, because code 2 does not overwrite them.
		Assert.assertEquals(10, sc.getScore(), 0.001);
		Assert.assertEquals(2, sc.getResultCode());
		Assert.assertTrue(sc.isFlagged());
		
		Assert.assertFalse(sc.check(StringDecoder.decode("")));
		Assert.assertEquals(10, sc.getScore(), 0.001);
		Assert.assertEquals(4, sc.getResultCode());
		Assert.assertTrue(sc.isFlagged());
	}

}
