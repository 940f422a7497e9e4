/*
 * Writes one file into a directory through TGlob, then checks that
 * FileOperations.listFilesMatching returns exactly one match there.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.TGlob;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class FileOperationsTest2 extends TestCase {
	
	public void testListFiles() {
		File dir = new File(StringDecoder.decode(""));
		
		File f = new File(dir, StringDecoder.decode(""));
		TGlob.saveToFile(f, StringDecoder.decode(""));
		
		// This holds only if no other file in the directory matches, and tearDown removes nothing.
		assertEquals(1, new FileOperations().listFilesMatching(dir, StringDecoder.decode("")).size());
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
