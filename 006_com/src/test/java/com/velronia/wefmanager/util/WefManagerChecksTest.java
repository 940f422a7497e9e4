/*
 * Calls MaintenanceTask's license expiry check three times on the shared instance, and the test
 * passes if none of the calls throws.
 */
package com.velronia.wefmanager.util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WefManagerChecksTest {

	@After
	public void tearDown() throws Exception {
	}

	 @Test
	 public void testRepeatedChecks() {
		 MaintenanceTask.getInstance().checkLicenseExpiry();
		 MaintenanceTask.getInstance().checkLicenseExpiry();
		 MaintenanceTask.getInstance().checkLicenseExpiry();
	 }

	@Before
	public void setUp() throws Exception {
	}

}
