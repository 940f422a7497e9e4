/*
 * Tests the recycle-bin artifact round trip and the staleness rule. One test moves a file into the
 * bin, then restores it through a second artifact built from the recycled file and checks that
 * size and modification time survive. The other sets deletion dates and checks when an artifact
 * counts as stale.
 */
package com.velronia.wefmanager.recycler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FlaggedValue;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RbArtifactTest {

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Moves a file to the recycling bin, restores it and checks that the
	 * data is the same
	 */

	@Test
	public void testRecycleAndRestore() {
		File f = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		long size = f.length();
		long lastModified = f.lastModified();
		RbArtifact art = new RbArtifact(f, StringDecoder.decode(""), "", false, null);
		FlaggedValue result = art.moveToRecyclingBin(true);
		Assert.assertEquals(1, result.getTotalFiles());
		Assert.assertFalse(f.exists());
		String path = art.getRecycledFilePath();
		Assert.assertNotNull(path);
		File recycledFile = new File(path);
		Assert.assertTrue(recycledFile.exists());

		try {
			RbArtifact art2 =  new RbArtifact(recycledFile);
			art2.restoreFromRecyclingBin(recycledFile);
		} catch (VelroniaException e) {
			Assert.fail(e.getMessage());
		}
		Assert.assertTrue(f.exists());
		Assert.assertEquals(size, f.length());
		Assert.assertEquals(lastModified, f.lastModified());
	}

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testStaleness() {
		RbArtifact art = new RbArtifact(new File(StringDecoder.decode("")), StringDecoder.decode(""), StringDecoder.decode(""), false, null);
		Assert.assertFalse(art.isStale());

		// Two days old is not stale while eight days is, so the threshold lies somewhere between
		// them.
		art.deletionDate = System.currentTimeMillis() - (2 * 86400 * 1000);
		Assert.assertFalse(art.isStale());

		art.deletionDate = System.currentTimeMillis() - (8 * 86400 * 1000);
		Assert.assertTrue(art.isStale());

		// The L suffix keeps the product in long: 800*86400*1000 is 69,120,000,000, beyond int
		// range, while the eight-day product of 691,200,000 still fits.
		art.deletionDate = System.currentTimeMillis() - (800L * 86400 * 1000);
		Assert.assertTrue(art.isStale());
	}
}
