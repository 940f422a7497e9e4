/*
 * Checks that NioFileOperations.listFilesMatching finds the file this test writes into a
 * directory.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

public class FileListTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testListFiles() {
		File source = new File(unnamed.I.C(""));
		File f = new File(source, unnamed.I.C(""));
		FileUtil.writeToFile(f, unnamed.I.C(""));
		FileSystemApi fio = new NioFileOperations();
		List<File> files = fio.listFilesMatching(source, unnamed.I.C(""));
		// Exactly one match is expected, so the directory must hold no other entry that matches
		// the pattern.
		assertEquals(1, files.size());
	}

	
}
