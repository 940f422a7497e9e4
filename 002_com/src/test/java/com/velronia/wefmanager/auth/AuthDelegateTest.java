/*
 * Unit test that calls TempFileCleaner's deleteMatchingFiles and passes only when the returned
 * count is above zero; setup and teardown do nothing.
 */
package com.velronia.wefmanager.auth;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AuthDelegateTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testDelegate() {
		boolean result = new TempFileCleaner().deleteMatchingFiles() > 0;
		Assert.assertTrue(result);
	}

	@After
	public void tearDown() throws Exception {
	}

}
