/*
 * Runs LicenseChecker against a live licensing server and checks the status values it keeps from
 * one call to the next.
 */
package com.velronia.licensing;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * End to end test of LicenseChecker against the licensing server.
 */
public class LicenseCheckTest 
{

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testLicenseCheck() {
		LicenseChecker checker = new LicenseChecker(39);

		Assert.assertTrue (checker.checkLicense(StringDecoder.decode(""))); 
		// The second call returns false with LIMIT_REACHED, while credit 10.0 and trial true still
		// come from the first call, because a non-valid reply does not write those fields.
		Assert.assertFalse(checker.checkLicense(StringDecoder.decode(""))); 
		
		// The second time, it fails because the limit is reached. 
		
		Assert.assertEquals(10.0,checker.getCredit(),0.001); 
		Assert.assertEquals(LicenseStatus.LIMIT_REACHED, checker.getStatus());
		Assert.assertTrue(checker.getTrial());
		
		// An EXPIRED reply changes only status, so credit and trial again carry over from the
		// first call.
		Assert.assertFalse (checker.checkLicense(StringDecoder.decode(""))); 
		Assert.assertEquals(10.0,checker.getCredit(),0.001); 
		Assert.assertEquals(LicenseStatus.EXPIRED, checker.getStatus());
		Assert.assertTrue(checker.getTrial());
		
	}

	@Before
	public void setUp() throws Exception {
		// Sets a system property before each test; checkLicense reads its host addresses from
		// system properties, so this can change where the requests go.
		System.setProperty(StringDecoder.decode(""),
				   StringDecoder.decode(""));
	}

}
