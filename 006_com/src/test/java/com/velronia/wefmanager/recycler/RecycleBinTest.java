/*
 * Runs an end-to-end check through the shared RecycleBin instance: two files are recycled and
 * restored, then a folder tree holding three files is built, recycled as one artifact and
 * restored. Counts are compared with the artifact count taken at the start, so items already in
 * the bin do not affect the result. The test deletes and recreates real files, and a folder left
 * by an earlier run is removed before it is rebuilt.
 */
package com.velronia.wefmanager.recycler;

import com.velronia.commons.util.DirectoryCleaner;
import com.velronia.commons.util.FileScanResult;
import com.velronia.commons.util.fileio.FileInfoReport;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RecycleBinTest {

	///// WARNING: THIS TEST CASE DELETES FILES AGGRESSIVELY.
	
	@Test
	public void testRecycleAndRestore() {

				// Configure the test environment
				System.setProperty("", StringDecoder.decode(""));

				String userName  = StringDecoder.decode("");
				String mountId   = "";

				// Baseline taken first so later count checks hold even when the bin is not empty.
				int beforeDeleted = RecycleBin.getInstance().getArtifactCount();
				File recyclingDataDir = new File(StringDecoder.decode(""));

				// 1. Delete a bunch of files and folders
				File singleFile = new File(recyclingDataDir, StringDecoder.decode(""));
				File anotherSingleFile = new File(recyclingDataDir, StringDecoder.decode(""));

				// Size is captured before recycling, because File.length() returns 0 once the file
				// no longer exists.
				long expectedSize = singleFile.length();

				FileScanResult result = RecycleBin.getInstance().recycleFile(userName, mountId, singleFile, true);
				Assert.assertEquals(expectedSize, result.getTotalSize());
				Assert.assertEquals(1, result.getFileCount());

				expectedSize = anotherSingleFile.length();
				result = RecycleBin.getInstance().recycleFile(userName, mountId, anotherSingleFile, true);
				Assert.assertEquals(expectedSize, result.getTotalSize());
				Assert.assertEquals(1, result.getFileCount());

				int afterDeleted = RecycleBin.getInstance().getArtifactCount();

				Assert.assertEquals(2+beforeDeleted, afterDeleted);

				// 2. Restore the items above 
				
				List<RbArtifact> items = RecycleBin.getInstance().getArtifacts(RecycleBin.ArtifactSortingOrder.byDateAsc);
				// Only the two items recycled above are restored, matched by absolute path; older
				// bin contents stay put.
				for (RbArtifact item : items) {
					if (item.getFullPath().equals(singleFile.getAbsolutePath()) || 
						item.getFullPath().equals(anotherSingleFile.getAbsolutePath())) {
						RecycleBin.getInstance().restore(item);
					}
				}
				afterDeleted = RecycleBin.getInstance().getArtifactCount();
				Assert.assertEquals(beforeDeleted, afterDeleted);
				Assert.assertTrue(singleFile.exists());
				Assert.assertTrue(anotherSingleFile.exists());

				// Retore a folder now.			
				File deepFolder = new File(recyclingDataDir, StringDecoder.decode(""));
				if (deepFolder.exists()) {
					// Left over from a previous run; clean it up
					if (!DirectoryCleaner.deleteDirectory(deepFolder)) {
						Assert.fail(StringDecoder.decode(""));
					}
				}

				deepFolder.mkdirs();
				File file1 = new File(deepFolder, singleFile.getName());
				File file2 = new File(deepFolder, anotherSingleFile.getName());

				FileInfoReport.createChecker().copyFile(singleFile, file1);
				FileInfoReport.createChecker().copyFile(anotherSingleFile, file2);

				// The tree ends up with two top-level copies and one copy in a subfolder, three
				// files in all.
				File deepSubFolder = new File(deepFolder, StringDecoder.decode(""));
				deepSubFolder.mkdirs();

				File file3 = new File(deepSubFolder, singleFile.getName());

				FileInfoReport.createChecker().copyFile(singleFile, file3);

				// Ensure the data structure is correct
				result = DirectoryCleaner.scan(deepFolder, null);
				Assert.assertEquals(3, result.getFileCount());

				// Delete the folder and its sub folers and files
				RecycleBin.getInstance().recycleFolder(userName, mountId, deepFolder, true);
				// The folder must be gone from disk once recycled.
				Assert.assertFalse(deepFolder.exists());

				// Looked up by folder name alone; exactly one artifact must match, so a leftover
				// entry with the same name would break this check.
				List<RbArtifact> feArray = RecycleBin.getInstance().findArtifacts(RecycleBin.ArtifactSortingOrder.byDateAsc, deepFolder.getName());
				Assert.assertEquals(1, feArray.size());

				RbArtifact folderRbEntry = feArray.get(0);
				RecycleBin.getInstance().restore(folderRbEntry);

				afterDeleted = RecycleBin.getInstance().getArtifactCount();
				// A folder counts as a single artifact, so one restore brings the count back to
				// the baseline.
				Assert.assertEquals(beforeDeleted, afterDeleted);
				Assert.assertTrue(deepFolder.exists());

				result = DirectoryCleaner.scan(deepFolder, null);
				// The nested file must come back too, giving three again.
				Assert.assertEquals(3, result.getFileCount());
	}

	@After
	public void tearDown() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}
}
