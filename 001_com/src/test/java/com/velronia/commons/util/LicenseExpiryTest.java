/*
 * Checks LicenseKeys in two ways. A freshly issued key must validate, and toDayCodeOffset with
 * offset 1 is compared with toDayCode for dates 30 days ahead. Thirty minutes after the start of
 * the day, the offset code is one greater; nine hours after it, and at the current time of day,
 * the two codes match.
 */
package com.velronia.commons.util;

import java.util.Date;

import unnamed.StringTable;

import junit.framework.TestCase;

public class LicenseExpiryTest extends TestCase {

	public void testExpiry() {
		LicenseKeys lk = new LicenseKeys();
		String key = buildTestKey();
		assertTrue(lk.isValid(key, StringTable.decode(""), StringTable.decode(""), 4));
		// 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, which is 30 days; the L keeps the product
		// as a long, because it is larger than the int maximum of 2,147,483,647.
		long expiry = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
		Date e = new Date(expiry);
		String actual = lk.toDayCodeOffset(e, 1);
		String expected = lk.toDayCode(e);
		assertEquals(expected, actual);
		
		/* Expiry shortly after the start of the day */
		expiry = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
		e = new Date(expiry);
		// Sets the time to 30 minutes after FileUtil.startOfDay; this is the case where the offset
		// raises the code by one.
		e = new Date(FileUtil.startOfDay(e.getTime()) + 30 * 60000);
		
		actual = lk.toDayCodeOffset(e, 1);
		expected = lk.toDayCode(e);
		int expiryActual = Integer.parseInt(expected);
		int expiryExpected = Integer.parseInt(actual) -1;
		assertEquals(expiryActual, expiryExpected);

		/* Expiry later in the day */
		expiry = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
		e = new Date(expiry);
		// Nine hours into the same day, the offset no longer changes the day code.
		e = new Date(FileUtil.startOfDay(e.getTime()) + 9 * 60 * 60000);
		
		actual = lk.toDayCodeOffset(e, 1);
		expected = lk.toDayCode(e);
		assertEquals(expected, actual);
	}
	
	private String buildTestKey() {

		LicenseKeys lk = new LicenseKeys();
		String secret = StringTable.decode("");
		String identity = StringTable.decode("");
		
		long expiry = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
		Date e = new Date(expiry);
		return lk.issueKey(secret, 1, e, 1, identity);
	}

	/*
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
