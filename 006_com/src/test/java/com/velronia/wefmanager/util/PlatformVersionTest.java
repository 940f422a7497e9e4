/*
 * Checks that a LogRotator built with its no-argument constructor reports a version number greater
 * than zero.
 */
package com.velronia.wefmanager.util;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class PlatformVersionTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testVersionPositive() {
		LogRotator rotator = new LogRotator();
		int ver = rotator.getVersion();
		Assert.assertTrue( ver > 0);
	}
	
	
	@After
	public void tearDown() throws Exception {
	}


}
