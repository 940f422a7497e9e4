package com.velronia.wefmanager.renewal;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** 
 * @purpose Various unit test cases 
 */
public class LicenseRenewalTest {
	
	/** TESTLET. Determines if the renew hour has been reached */
	@Test
	public void testRenewHourReached() {
		LicenseRenewal renewal = new LicenseRenewal();
		
		Assert.assertTrue(renewal.isAfterRenewHour());
	}

	

	
	@Before
	public void setUp() throws Exception {
	}
	
	
	@After
	public void tearDown() throws Exception {
	}
}
