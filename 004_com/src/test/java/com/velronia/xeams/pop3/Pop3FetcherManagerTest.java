/*
 * Checks that the file named by the fetcher manager singleton exists on disk, then prints how many
 * fetchers it holds.
 */
package com.velronia.xeams.pop3;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class Pop3FetcherManagerTest
{

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testFetchedFileExists()
	{
		String fName = Pop3FetcherManager.getInstance().getFileName();
		Assert.assertTrue(new File(fName).exists());
		System.out.println(StringDecoder.decode("") + Pop3FetcherManager.getInstance().fetchers.size());
	}
	
	@Before
	public void setUp() throws Exception {
	}
}
