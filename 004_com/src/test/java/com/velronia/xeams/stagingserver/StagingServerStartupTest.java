/*
 * Applies the SSL configurator before each test, logging any failure at level 30000 instead of
 * failing, then asserts that verifyConnection on the SynaManScanner singleton returns null.
 */
package com.velronia.xeams.stagingserver;

import com.velronia.commons.util.InsecureSslConfigurator;
import com.velronia.commons.util.logging.LoggingFW;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class StagingServerStartupTest {

	@Before
	public void startServices() throws Exception {
		try {
			new InsecureSslConfigurator().configureInsecureSsl(null);
		} catch (Throwable t) {
			LoggingFW.log(30000, this, unnamed.h.k("")+t.getMessage());
		}
	}
	
	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testDefaultEmpty() {
		Assert.assertNull(SynaManScanner.getInstance().verifyConnection());
	}
}
