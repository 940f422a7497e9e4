/*
 * JUnit tests that call the live singleton, assert that the sender and URL lists are non-empty and
 * print them; results depend on reachable remote data or existing local files.
 */
package com.velronia.xeams.rulesengine.custom;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class AntiPhishingUpdateTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testGetAntiPhishingSenders(){
		// The first getInstance call runs the constructor, which loads files and registers a
		// scheduled task.
		List <AntiPhishingSenders> aphs = AntiPhishingUpdate.getInstance().getAntiPhishingSenders();
		Assert.assertTrue(aphs.size() > 0);
		
		for (AntiPhishingSenders ap : aphs) System.out.println(ap);
		
	}
	
	@Test
	public void testDownloadOpenFishUrls(){
		AntiPhishingUpdate.getInstance().loadOpenPhishUrls();
		List <String> all = AntiPhishingUpdate.getInstance().getAllUrls();
		Assert.assertTrue(all.size() > 0);
		
		for (String str : all) System.out.println(str);
	}
}
