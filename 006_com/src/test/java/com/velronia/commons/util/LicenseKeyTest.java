package com.velronia.commons.util;

import java.util.Date;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class LicenseKeyTest extends TestCase {
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	
	private String generateKey() {
		LicenseKeyGenerator lkg = new LicenseKeyGenerator();
		
		
		String s1 = StringDecoder.decode("");
		String s2 = StringDecoder.decode("");
		
		
		String key = lkg.generateKey(
				s1,
				1, 
				new Date(System.currentTimeMillis() + 2592000000L), // 30 days
				1, 
				s2);
		return key;
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}


	public void testKeyExpiry() {
		LicenseKeyGenerator lkg = new LicenseKeyGenerator();
		
		String key = generateKey();
		String s1 = StringDecoder.decode("");
		String s2 = StringDecoder.decode("");
		boolean ok = lkg.verifyKey(key, s1, s2, 4);
		assertTrue(ok);
		
		// Test rounding of date.
		// 2592000000 is number of milliseconds in 30 days, when 30 days are 
		// specified in the generateKey(...) function above
		// So our expiration date has the time portion, when all I need in the date portion
		// without the fraction.
		Date d = new Date(System.currentTimeMillis() + 2592000000L);
		String s = lkg.formatDaysOffset(d, 1);
		assertEquals(lkg.formatDate(d), s);
		
		d = new Date(System.currentTimeMillis() + 2592000000L);
		d = new Date(IoUtil.truncateToDay(d.getTime()) + 1800000);
		// Should be one day less
		s = lkg.formatDaysOffset(d, 1);
		assertEquals(Integer.parseInt(lkg.formatDate(d)), Integer.parseInt(s) - 1);
		
		d = new Date(System.currentTimeMillis() + 2592000000L);
		d = new Date(IoUtil.truncateToDay(d.getTime()) + 9 * 3600 * 1000);
		// Should be rounded down, so the same date
		s = lkg.formatDaysOffset(d, 1);
		assertEquals(lkg.formatDate(d), s);
	}

}
