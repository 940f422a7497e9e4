/*
 * Checks that locateDirectory returns an existing directory, so it passes only where the
 * configured system properties or stored setting lead to a folder that exists.
 */
package com.velronia.sradef.backup;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SiteDirectoryLocatorTest
{
	@Test
	public void locatesSiteDirectory()
	{
		File siteDir = SiteDirectoryLocator.locateDirectory();
		Assert.assertNotNull( siteDir );
		Assert.assertTrue( siteDir.exists() );
		System.out.println( siteDir.getAbsolutePath() );
	}

	@Before
	public void setUp() throws Exception
	{

	}

	@After
	public void tearDown() throws Exception
	{

	}
}
