/*
 * Checks TempEmailNormalizer.normalizePlusAddress on several addresses, and its isExpired flag
 * after each call, using one instance throughout.
 */
package com.velronia.xeams.stagingserver;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TempEmailNormalizationTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testTempEmailExpiry() {
		TempEmailNormalizer n = new TempEmailNormalizer();
		Assert.assertEquals("", n.normalizePlusAddress(""));
		Assert.assertTrue(!n.isExpired());

		// Addresses expected to come back unchanged
		String address = unnamed.h.k("");
		Assert.assertEquals(address, n.normalizePlusAddress(address));
		Assert.assertTrue(!n.isExpired());
		
		address = unnamed.h.k("");
		Assert.assertEquals(address, n.normalizePlusAddress(address));
		Assert.assertTrue(!n.isExpired());
		
		address = unnamed.h.k("");
		Assert.assertEquals(unnamed.h.k(""), n.normalizePlusAddress(address));
		Assert.assertTrue(!n.isExpired());
		
		// The instance keeps its expired flag between calls and only a parsed eight-digit date tag
		// changes it, so the order of these cases matters.
		address = unnamed.h.k("");
		Assert.assertEquals(unnamed.h.k(""), n.normalizePlusAddress(address));
		Assert.assertTrue(n.isExpired());
		
		address = unnamed.h.k("");
		Assert.assertEquals(unnamed.h.k(""), n.normalizePlusAddress(address));
		Assert.assertTrue(!n.isExpired());
	}
}
