/*
 * Checks that isPastRenewHour returns true; it reads the wall clock, so the assertion holds only
 * when run after 8 AM local time.
 */
package com.velronia.wefmanager.z;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class LicenseRenewalTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testIsPastRenewHour() {
		LicenseRenewal r = new LicenseRenewal();
		Assert.assertTrue(r.isPastRenewHour());
	}
}
