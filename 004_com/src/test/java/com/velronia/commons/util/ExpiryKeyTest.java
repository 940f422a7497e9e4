package com.velronia.commons.util;

import java.util.Date;

import junit.framework.TestCase;

import unnamed.StringDecoder;

/**
 * ExpiryKeyTest - This class does some unit test to ensure consistency of
 * parsing aspects
 */
public class ExpiryKeyTest extends TestCase {
	
	private String createTestKey() {
		LicenseKey key = new LicenseKey();
		String clientCode = StringDecoder.decode("");
		String prodCode = StringDecoder.decode("");
		long expiryTime = System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30; // 30 days
		
		Date expiryDate = new Date(expiryTime);
		String sig = key.generateKey(clientCode, 1, expiryDate, 1, prodCode);

		return sig;
	}

	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/*
	 * testExpiryKey(...) -- Verifies a generated key and compares the day encodings
	 * of expiry dates with and without offset
	 */
	public void testExpiryKey() {
		
		LicenseKey keyObj = new LicenseKey();

		/*
		 * Make sure the verification of a freshly generated key works
		 */
		String sig = createTestKey();
		assertTrue(keyObj.verifyKey(sig, StringDecoder.decode(""), StringDecoder.decode(""), 4));
		
		{
			/*
			 * Make sure that small offsets would not affect the relative diff in terms of encoded days
			 */
			Date date = new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30);
			
			String date1_1 = keyObj.encodeDaysOffset(date, 1);
			String date1_2 = keyObj.encodeDays(date);
			assertEquals(date1_2, date1_1);
			
			Date date2 = new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30);
			long t2 = TGlob.calculateMidnightTime(date2.getTime()) + 1000 * 60 * 30;
			Date date5 = new Date(t2); // giving a 30 minutes offset
					
			
			String date2_1 = keyObj.encodeDaysOffset(date5, 1);
			String date2_2 = keyObj.encodeDays(date5);
			
			/*
			 * There is one values difference.
			 */
			int dd = Integer.parseInt(date2_2);
			int dd_5 = Integer.parseInt(date2_1);
			assertEquals(dd, dd_5-1);
			
			/*
			 * Small offset goes as expected.
			 */
			Date date3 = new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 30);
			long t3 = TGlob.calculateMidnightTime(date3.getTime()) + 1000 * 60 * 60 * 9;
			Date date6 = new Date(t3); // giving an offset of 9 hours
			
			String date3_1 = keyObj.encodeDaysOffset(date6, 1);
			String date3_2 = keyObj.encodeDays(date6);
			assertEquals(date3_2, date3_1);
		}
	}
}
