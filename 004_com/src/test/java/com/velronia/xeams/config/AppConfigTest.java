/*
 * JUnit 4 test that only checks that the instance from AppConfig.getInstance() returns a non-null
 * front-controller URL; its setup and teardown hooks are empty.
 */
package com.velronia.xeams.config;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AppConfigTest {

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testGetPreferredUrlWithFrontController() {
		Assert.assertNotNull( AppConfig.getInstance().getPreferredUrlWithFrontController() );
	}

	@Before
	public void setUp() throws Exception {
	}

}
