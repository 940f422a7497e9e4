/*
 * Exercises FileUtil on real folders: a delete that reports a FolderSummary, findExistingAncestor
 * on three paths, and a directory copy checked by file counts. The size and copy tests remove the
 * folders they create.
 */
package com.velronia.commons.util;

import com.velronia.commons.app.ArbitraryFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileUtilsTest extends TestCase {

	public void testSizeSummary() {
		
		File baseDir = new File(StringDecoder.decode(""), 
				StringDecoder.decode(""));
		baseDir.mkdirs();

		File fa = new File(baseDir, 
				StringDecoder.decode(""));
		File fb = new File(baseDir, 
				StringDecoder.decode(""));
		
		try {
			
			ArbitraryFile.createFileFast(fa, 20.0);
			ArbitraryFile.createFileFast(fb, 30.0);
			
			File dh = new File(baseDir, 
					StringDecoder.decode(""));
			dh.mkdirs();
			
			File fc = new File(dh, 
					StringDecoder.decode(""));
			File fd = new File(dh, 
					StringDecoder.decode(""));
			
			ArbitraryFile.createFileFast(fc, 25.0);
			ArbitraryFile.createFileFast(fd, 35.0);
			
			// The total comes from the files' actual lengths, so the assertion does not depend on
			// how createFileFast turns its size argument into bytes.
			long expectedSize = fa.length() + fb.length() + fc.length() + fd.length();
			
			
			FolderSummary summary = FileUtil.deleteFilteredByFileFilter(baseDir, (FileFilter) null);
			
			assertNotNull(summary);
			// Four files are expected: two in baseDir and two in the subfolder dh. The subfolder
			// itself is not counted.
			assertEquals(4, summary.count);
			assertEquals(expectedSize, summary.size);
			
			// The whole folder has been deleted
			assertFalse(baseDir.exists());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void testParentOf() {
		File f = new File(StringDecoder.decode(""));
		f = f;
		assertEquals(f, FileUtil.findExistingAncestor(f));

		File ff = new File(StringDecoder.decode(""));
		// When the path does not exist, the expected result is its nearest existing ancestor. When
		// no ancestor exists, the expected result is null.
		assertEquals(new File(StringDecoder.decode("")), FileUtil.findExistingAncestor(ff));

		ff = new File(StringDecoder.decode(""));
		assertEquals(null, FileUtil.findExistingAncestor(ff));

	}

	/**
	 * @throws java.lang.Exception
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * @throws java.lang.Exception
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testCopy() {

		File source = new File(StringDecoder.decode(""), 
				StringDecoder.decode(""));
		File dest = new File(StringDecoder.decode(""), 
				StringDecoder.decode(""));

		int n = FileUtil.copyDirectory(source, dest, new ArrayList());
		assertTrue(n > 0);
		assertTrue(dest.exists());
		// Both trees are counted with the same arguments, so a partial copy shows up as unequal
		// counts.
		assertEquals(FileUtil.countFiles(source, true, null), FileUtil.countFiles(dest, true, null));
		
		// Removes the copy so that a later run starts without dest.
		FileUtil.deleteDirectory(dest);
		
	}

}
