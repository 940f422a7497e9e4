/*
 * Checks that listFiles matches bracket, parenthesis and brace characters in a pattern literally,
 * by saving a file with such a name under TestData and expecting exactly one match for a pattern
 * with a trailing wildcard.
 */
package com.velronia.commons.util.fileio;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.util.List;

import junit.framework.TestCase;

public class FileIOForJDK17Test extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testListFiles() {
		File folder = new File("TestData");
		File testFile = new File(folder, "Hello [world-two] (CA)4{2}.txt.1_87_1000_synver");
		TGlob.saveToFile(testFile, "Hello World");
		
		FileIOForJDK17 pig = new FileIOForJDK17();
		List<File> answer = pig.listFiles(folder, "Hello [world-two] (CA)4{2}.*_synver");
		assertEquals(1, answer.size());
	}

}
