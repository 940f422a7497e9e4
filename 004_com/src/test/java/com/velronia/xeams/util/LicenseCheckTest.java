/*
 * Checks the shared LicenseManager2 instance: countUsers must return 0 for the three given inputs,
 * isValid must be false, and getExpiryDate must yield a non-null date under two sets of system
 * properties.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;

import java.util.Date;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class LicenseCheckTest {

	@After
	public void tearDown() throws Exception {
	}
	
	@Test
	public void testCountIsZero() {
		
		Assert.assertEquals(0L, LicenseManager2.getInstance().countUsers(
				StringDecoder.decode(""), 
				StringDecoder.decode(""), 
				StringDecoder.decode("")));
		
		
	}

	@Test
	public void testNotValid() {
		Assert.assertFalse(LicenseManager2.getInstance().isValid());		
	}

	@Before
	public void setUp() throws Exception {
	}

	
	
	@Test
	public void testLicenseDate() {

		// The properties are set before the first getExpiryDate call, and the printed date is only
		// for reading, not asserted.
		System.setProperty("under.junit.serial.num", StringDecoder.decode(""));
		System.setProperty("under.junit.company.name", StringDecoder.decode(""));
		System.setProperty("under.junit.total.users", StringDecoder.decode(""));
		Date d = LicenseManager2.getInstance().getExpiryDate();
		Assert.assertNotNull(d);
		
		
		
		System.out.println(TGlob.formatDate(d.getTime()));
		
		
		// The second run leaves the total users property empty and calls reload before asking for
		// the date again.
		System.setProperty("under.junit.serial.num", StringDecoder.decode(""));
		System.setProperty("under.junit.company.name", StringDecoder.decode(""));
		System.setProperty("under.junit.total.users", "");
		
		LicenseManager2.getInstance().reload();

		d = LicenseManager2.getInstance().getExpiryDate();
		Assert.assertNotNull(d);
		System.out.println(TGlob.formatDate(d.getTime()));		
		
	}
	

}
