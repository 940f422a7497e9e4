/*
 * Writes one file into a directory and checks that NioFileOps.findFiles, given a name pattern,
 * returns a list of size one.
 */
package com.velronia.fileops;

import com.velronia.util.FileUtils;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

/**
 * A simple unit test of file listing
 * 
 */
public class FileListingTest extends TestCase {

	/*
	 * (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {

		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {

		super.tearDown();
	}

	public void testListFiles() {

		File dir = new File( unnamed.b.g("") );
		File testFile = new File( dir, unnamed.b.g("") );
		FileUtils.writeFile(testFile, unnamed.b.g("") );

		FileOperations files = new NioFileOps();
		List<File> list = files.findFiles(dir, unnamed.b.g(""));

		// The assertion holds only if exactly one entry in the directory matches the pattern, so
		// any other matching file already present there fails the test.
		assertEquals(1, list.size());
	}
	


}
