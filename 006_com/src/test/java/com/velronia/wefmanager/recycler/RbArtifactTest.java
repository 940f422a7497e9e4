/*
 * Tests RbArtifact in two ways: isStale against deletion dates moved back by whole days, and a
 * real round trip that moves a file into the recycling bin, rebuilds an artifact from the recycled
 * file, restores it, then compares size and modification time. The staleness checks expect the
 * configured retention to lie between 2 and 8 days, as the default of 7 does.
 */
package com.velronia.wefmanager.recycler;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RbArtifactTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public void testIsStale() {
		File singleFile =  new File(StringDecoder.decode(""));
		RbArtifact rbArtifact = new RbArtifact(singleFile, StringDecoder.decode(""), StringDecoder.decode(""), false, null);
		
		// It just got deleted, so it should not be stale.
		Assert.assertFalse(rbArtifact.isStale());

		// Two days is 172,800,000 ms, which still fits int arithmetic.
		long oldTime = System.currentTimeMillis() - 2*24*60*60*1000;
		rbArtifact.deletionDate = oldTime;
		Assert.assertFalse(rbArtifact.isStale());

		long veryOldTime = System.currentTimeMillis() - 8*24*60*60*1000;
		rbArtifact.deletionDate = veryOldTime;
		Assert.assertTrue(rbArtifact.isStale());

		// 800L forces long arithmetic; 800 days is 69,120,000,000 ms and would overflow int.
		veryOldTime = System.currentTimeMillis() - 800L*24*60*60*1000;
		rbArtifact.deletionDate = veryOldTime;
		Assert.assertTrue(rbArtifact.isStale());

	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testMoveAndRestore() {
		File srcFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		
		long fileSize = srcFile.length();
		long lastModified = srcFile.lastModified();
		
		RbArtifact rbArtifact = new RbArtifact(srcFile, StringDecoder.decode(""), "", false, null);

		Assert.assertEquals(OperationResult.SUCCESS, rbArtifact.moveToRecyclingBin( true).getCode());
		Assert.assertFalse(srcFile.exists());
		
		// see if the recycled file exist and restore it to its original location
		String recyclePath = rbArtifact.getRecycledFilePath();
		Assert.assertNotNull(recyclePath);
		File recycledFile = new File(recyclePath);
		Assert.assertTrue(recycledFile.exists());

		try {
			// Rebuilding from the recycled file reads path, timestamp and flags back from its
			// headers.
			RbArtifact recycledItem = new RbArtifact(recycledFile);
			recycledItem.restoreFromRecyclingBin(recycledFile);
		} catch (VelroniaException e) {			
			Assert.fail(e.getMessage());
		}

		// Everything should be back to normal
		Assert.assertTrue(srcFile.exists());
		Assert.assertEquals(fileSize, srcFile.length());
		// The modification time must match as well as the size.
		Assert.assertEquals(lastModified, srcFile.lastModified());

	}

}
