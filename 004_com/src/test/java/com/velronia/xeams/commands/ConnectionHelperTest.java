/*
 * Tests SmtpProxyHandler.extractAddress on two input strings, asserting that each result equals
 * its expected string; the setUp and tearDown hooks do nothing.
 */
package com.velronia.xeams.commands;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import unnamed.StringDecoder;

public class ConnectionHelperTest {

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	/**
	 * The second case reuses the email, replacement and expected variables, reassigning all three
	 * before its assertion.
	 */
	@Test
	public void testRoundTrip() {
		String email = StringDecoder.decode(""), expected = StringDecoder.decode("");
		String replacement = SmtpProxyHandler.extractAddress(email);
		Assert.assertEquals(expected, replacement);
		
		email = StringDecoder.decode("");
		replacement = SmtpProxyHandler.extractAddress(email);
		expected = StringDecoder.decode("");
		Assert.assertEquals(expected, replacement);
	}
}
