/*
 * Exercises DirectoryIO on real directories under a relative TestData folder: it builds a small
 * tree and deletes it with a null filter, copies a prepared source tree and compares recursive
 * file counts, and walks a path up to its nearest existing ancestor. The copy test needs
 * TestData/sourceDir to already hold files, and the path test assumes Windows drive letters, with
 * C:\Windows\System32 present and no M: drive.
 */
package com.velronia.commons.util;

import com.velronia.commons.app.ArbitraryFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

public class DirectoryIOTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testDelete() {
		// Create a test file in TestData folder
		File testDir = new File("TestData", "CandidateForDeletion");
		testDir.mkdirs();
		File candidate1 = new File(testDir, "One.dat");
		File candidate2 = new File(testDir, "Two.dat");
		
		try {
			ArbitraryFile.createFileFast(candidate1, 20.0);
			ArbitraryFile.createFileFast(candidate2, 30.0);
			
			// Create deeper folder with two more files
			File deeperFolder = new File(testDir, "deeper");
			deeperFolder.mkdirs();
			
			File deeper1 = new File(deeperFolder, "1.dat");
			File deeper2 = new File(deeperFolder, "2.dat");
			
			ArbitraryFile.createFileFast(deeper1, 25.0);
			ArbitraryFile.createFileFast(deeper2, 35.0);
			
			// Sizes are summed before the delete because File.length() returns 0 once a file is
			// gone.
			long expected = candidate1.length() + candidate2.length() + deeper1.length() + deeper2.length();
			
			// Now look for a delete that will do a recursive delete without filter
			DirDeleteHolder meta = DirectoryIO.delete(testDir, (FileFilter)null);
			assertNotNull(meta);
			assertEquals(4, meta.totalFiles);
			assertEquals(expected, meta.totalBytes);
			assertFalse(testDir.exists());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void testCopyDirectory() {
		File sourceDir = new File("TestData", "sourceDir");
		File targetDir = new File("TestData", "targetDir");
		List<String> errors = new ArrayList<String>(); 
		int total = DirectoryIO.copyDirectory(sourceDir, targetDir, errors);
		// The total counts only copied files, because copyChildDir returns 0 for directories.
		assertTrue(total>0); // The method returns a non zero value
		assertTrue(targetDir.exists()); // The targetDir has indeed been created
		// With recursive set, getFileCount counts only regular files, so equal counts mean every
		// file reached targetDir.
		long expected = DirectoryIO.getFileCount(sourceDir, true, null);
		long actual   = DirectoryIO.getFileCount(targetDir, true, null);
		assertEquals(expected, actual);
		DirectoryIO.delete(targetDir);
	}

	public void testGetFirstValidFileInPath() {
		File input = new File("C:\\Windows\\System32");
		File expected = input;
		File actual = DirectoryIO.getFirstValidFileInPath(input);
		assertEquals(expected, actual);
		
		input = new File("C:\\Windows\\System32\\garasdfsa");
		expected = new File("C:\\Windows\\System32");
		actual = DirectoryIO.getFirstValidFileInPath(input);
		assertEquals(expected, actual);		
		
		// Assuming no M: drive, getParentFile climbs to "M:\" and then returns null, so the method
		// returns null.
		input = new File("M:\\Windows\\System32\\garasdfsa");
		expected = null;
		actual = DirectoryIO.getFirstValidFileInPath(input);
		assertEquals(expected, actual);	
	}	
}
