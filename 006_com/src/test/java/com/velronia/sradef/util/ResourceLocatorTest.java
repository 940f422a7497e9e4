/*
 * Runs the resource lookup against the real environment and requires it to find an existing
 * directory.
 */
package com.velronia.sradef.util;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Checks that the resource directory can be located.
 */
public class ResourceLocatorTest {

	@Test
	public void testLocateResources() {
		File dir = ResourceLocator.locateResourceDir();
		// The null check comes first, so a failed lookup fails here instead of throwing on
		// exists().
		Assert.assertNotNull(dir);
		Assert.assertTrue(dir.exists());
		System.out.println(dir.getAbsolutePath());
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

}
