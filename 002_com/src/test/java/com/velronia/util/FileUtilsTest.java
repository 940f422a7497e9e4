/*
 * JUnit 3 tests for FileChecksum: copying a file and comparing checksums of source and copy,
 * resolving File paths, and scanning a directory tree for file count and total size. The tests use
 * real paths on disk and create or delete files there.
 */
package com.velronia.util;

import com.velronia.commons.app.ArbitraryFile;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileUtilsTest extends TestCase {
	public void testFileCopy() {
		final File fileSource = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		final File fileTarget = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		final ArrayList targetPath = new ArrayList();
		// copyFile's result is only checked to be positive; the list passed in is never inspected.
		final double bytesCopied = FileChecksum.copyFile(fileSource, fileTarget, targetPath);
		assertTrue(bytesCopied > 0);

		// Now compare the files
		assertTrue(fileTarget.exists());

		// fileSize and tmpSize hold the values from computeChecksum; equal values are taken to
		// mean the copy matches its source.
		long fileSize = FileChecksum.computeChecksum(fileSource, true, null);
		final long tmpSize = FileChecksum.computeChecksum(fileTarget, true, null);
		assertEquals(fileSize, tmpSize);

		// The copy is removed only when every assertion passes, since a failed assert ends the
		// test first.
		FileChecksum.delete(fileTarget);
	}

	public void testSingleFileLookup() {
		final File fileTarget = new File(StringDecoder.decode(""));
		File fileResolved = fileTarget;
		// resolveFile is expected to return the same path for the first file, a different path for
		// the second and null for the third.
		assertEquals(fileTarget, FileChecksum.resolveFile(fileTarget));

		final File fileTarget2 = new File(StringDecoder.decode(""));
		fileResolved = new File(StringDecoder.decode(""));
		assertEquals(fileResolved, FileChecksum.resolveFile(fileTarget2));

		final File fileOther = new File(StringDecoder.decode(""));
		fileResolved = null;
		assertEquals(fileResolved, FileChecksum.resolveFile(fileOther));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testDirectoryStats() {
		long actualLengthAll;
		// Four files are created, two in the top directory and two in a subdirectory, so the count
		// covers nested files.
		int expectedFileCount = 4;
		long expectedLengthAll;
		ActiveId dirStats;

		// Create a new directory
		File fileDir = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		fileDir.mkdirs();

		// Create two files in this directory
		File f_1 = new File(fileDir, StringDecoder.decode(""));
		File f_2 = new File(fileDir, StringDecoder.decode(""));
		try {
			// The expected total is taken from the files' actual lengths, not from the numbers
			// passed here.
			ArbitraryFile.createFileFast(f_1, 20.0);
			ArbitraryFile.createFileFast(f_2, 30.0);

			// Create a new directory and add two files to this directory
			File fileDir2nd = new File(fileDir, StringDecoder.decode(""));
			fileDir2nd.mkdirs();
			File f_3 = new File(fileDir2nd, StringDecoder.decode(""));
			File f_4 = new File(fileDir2nd, StringDecoder.decode(""));
			ArbitraryFile.createFileFast(f_3, 25.0);
			ArbitraryFile.createFileFast(f_4, 35.0);

			// The computed length should equal to the actual
			expectedLengthAll = f_1.length() + f_2.length() + f_3.length() + f_4.length();

			// Invoke the new method and verify the outcome
			dirStats = FileChecksum.scanDirectory(fileDir, (FileFilter) null);

			// Tally up
			assertNotNull(dirStats);
			assertEquals(expectedFileCount, dirStats.fileCount);
			actualLengthAll = dirStats.totalBytes;
			assertEquals(expectedLengthAll, actualLengthAll);
			// The test requires the directory to be gone after scanDirectory returns.
			assertFalse(fileDir.exists());
		}
		catch (IOException e) {
			// An IOException is only printed, so the test passes without reaching its assertions.
			e.printStackTrace();
		}
	}
}
