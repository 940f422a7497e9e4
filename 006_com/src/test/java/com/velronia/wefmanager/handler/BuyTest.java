/*
 * Checks that Buy.validateSerial() returns false both while a system property holds a given value
 * and after that property is removed.
 */
package com.velronia.wefmanager.handler;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class BuyTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testIsGrandfathered() {
		Buy b = new Buy();
		// System properties are JVM-wide, so this value stays visible to other code until it is
		// removed below.
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));

		// Verify invalid
		Assert.assertFalse(b.validateSerial());


		// Verify empty
		System.getProperties().remove(StringDecoder.decode(""));
		Assert.assertFalse(b.validateSerial());
		
	}

	@After
	public void tearDown() throws Exception {
	}

}
