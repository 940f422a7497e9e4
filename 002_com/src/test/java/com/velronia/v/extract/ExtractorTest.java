/*
 * JUnit 3 test that runs each concrete extractor on a fixed file, asserts that it succeeds and
 * prints the extracted text.
 */
package com.velronia.v.extract;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class ExtractorTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testExtraction() {
		ExtractionResult extractionResult = null;
		// extract reports failures through the returned result, so a failure shows here only as
		// isSuccess being false, with its kind and message left in the result.
		assertTrue((extractionResult = new SingleFileExtractor().extract(new File(StringDecoder.decode(""),
																																						StringDecoder.decode("")))).isSuccess());
		System.out.println(extractionResult.getText());
		System.out.println();
		System.out.println();

		assertTrue((extractionResult = new MultiFileExtractor().extract(new File(StringDecoder.decode(""), StringDecoder.decode("")))).isSuccess());
		System.out.println(extractionResult.getText());
	}
}
