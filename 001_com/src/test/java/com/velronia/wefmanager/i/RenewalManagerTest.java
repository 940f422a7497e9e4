/*
 * Checks isPastRenewalHour against the wall clock, so the assertion holds only when the test runs
 * after 08:00 local time.
 */
package com.velronia.wefmanager.i;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class RenewalManagerTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testIsPastRenewalHour() {
		RenewalManager am = new RenewalManager();
		Assert.assertTrue(am.isPastRenewalHour());
	}
	
	@After
	public void tearDown() throws Exception {
	}

}
