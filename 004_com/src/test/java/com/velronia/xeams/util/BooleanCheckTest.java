/*
 * Checks that CustomRecipientRejector.isAllowed returns the expected true or false result for four
 * fixed argument pairs after a system property is set.
 */
package com.velronia.xeams.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class BooleanCheckTest {
	
	@Before
	public void setUp() throws Exception {
	}
	
	@After
	public void tearDown() throws Exception {
	}
	
	@Test
	public void testBooleanChecks() {
		// The property stays set for the rest of the JVM, so later tests in the same run also see
		// it.
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		Assert.assertTrue(CustomRecipientRejector.getInstance().isAllowed(StringDecoder.decode(""), StringDecoder.decode("")));
		Assert.assertFalse(CustomRecipientRejector.getInstance().isAllowed(StringDecoder.decode(""), StringDecoder.decode("")));
		Assert.assertTrue(CustomRecipientRejector.getInstance().isAllowed(StringDecoder.decode(""), StringDecoder.decode("")));
		Assert.assertFalse(CustomRecipientRejector.getInstance().isAllowed(StringDecoder.decode(""), StringDecoder.decode("")));
	}
	

}
