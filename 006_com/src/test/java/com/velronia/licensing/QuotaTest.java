/*
 * Checks the state that one UpdateChecker for product 39 builds up over three checkForUpdate
 * calls. The first call returns true and the next two return false. Retries read 10 after each
 * later call, the status code moves from 2 to 4, and isUpToDate stays true. setUp sets a system
 * property before each test.
 */
package com.velronia.licensing;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class QuotaTest  {

	public QuotaTest() {
		super();
	}
	
 	@Before
	public void setUp() throws Exception {
 		System.setProperty( StringDecoder.d( "" ), StringDecoder.d( "" ) );
	
	}
	

	@After
	public void tearDown() throws Exception {
	}

	
	@Test
	public void testQuota()
	{
		UpdateChecker ua = new UpdateChecker( 39 );
		Assert.assertTrue( ua.checkForUpdate( StringDecoder.d( "" ) ) );
		Assert.assertFalse( ua.checkForUpdate( StringDecoder.d( "" ) ) );
		Assert.assertEquals( 10, ua.getRetries(), .001 );
		Assert.assertEquals( 2, ua.getStatusCode() );
		
		Assert.assertTrue( ua.isUpToDate() );
		
		Assert.assertFalse( ua.checkForUpdate( StringDecoder.d( "" ) ) );
		Assert.assertEquals( 10, ua.getRetries(), .001 );
		Assert.assertEquals( 4, ua.getStatusCode() );
		Assert.assertTrue( ua.isUpToDate() );
		
	}

}
