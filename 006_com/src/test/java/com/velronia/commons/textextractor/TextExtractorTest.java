/*
 * Runs both extractor kinds on sample archives and checks that each extraction succeeds, printing
 * the extracted text for inspection.
 */
package com.velronia.commons.textextractor;

import java.io.File;

import junit.framework.TestCase;

/**
 * Test suite for {@link TextExtractor}.
 */

public class TextExtractorTest extends TestCase {

	/**
	 * extract unpacks each archive into its own temp directory and deletes it, so the two calls
	 * share no files; only success is asserted, not content.
	 */
	public void testExtraction() {
		ExtractionResult er;

		// Single file
		er = new SingleFileTextExtractor().extract(new File(unnamed.I.d(""), unnamed.I.d("")));
		assertTrue(er.isSuccessful());
		System.out.println(er.getText());
		System.out.println();
		System.out.println();

		// Multiple files
		er = new MultiFileTextExtractor().extract(new File(unnamed.I.d(""), unnamed.I.d("")));
		assertTrue(er.isSuccessful());
		System.out.println(er.getText());

	}

	/**
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
