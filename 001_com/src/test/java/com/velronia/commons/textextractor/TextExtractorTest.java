/*
 * Runs each of the two extractors on a sample file, asserts that it succeeds and prints the
 * extracted text for inspection.
 */
package com.velronia.commons.textextractor;

import java.io.File;

import junit.framework.TestCase;

public class TextExtractorTest  extends TestCase
{
	 
    /**
     * Sets up the test fixture. (Called before every test case method.)
     */
    @Override
	protected void setUp() throws Exception
    {
        super.setUp();
    }

	/* 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception
	{
		super.tearDown();
	}
	
	public void testExtraction()
	{
		// The sample files must exist at these paths, or extract reports file-not-found and the
		// assertion fails.
		File file = new File(unnamed.I.C(""), unnamed.I.C(""));
		TextExtractor extractor = new SingleFileTextExtractor(); 
		ExtractionResult res = extractor.extract(file);
		// Only success is checked; the text is printed, not compared.
		assertTrue(res.isSuccess());
		System.out.println(res.getText());
		System.out.println();
		System.out.println();

		file = new File(unnamed.I.C(""), unnamed.I.C(""));
		extractor = new ArchiveTextExtractor(); 
		res = extractor.extract(file);
		assertTrue(res.isSuccess());
		System.out.println(res.getText());

	}

}
