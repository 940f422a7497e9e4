/*
 * Checks that JavaLocator.locate returns a file that is not null and exists, then prints its
 * absolute path.
 */
package com.velronia.sradef.util;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class FileExistsTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testDataFolderExists() {
		File f = JavaLocator.locate();
		Assert.assertNotNull (f);
		Assert.assertTrue (f.exists());
		
		System.out.println(f.getAbsolutePath());
		
	}

}
