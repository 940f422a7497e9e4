/*
 * Runs FileTextExtractor on one file and DirectoryTextExtractor on one directory, both built from
 * decoded path parts. It asserts that each extraction succeeds and prints the text it got.
 */
package com.velronia.commons.textextractor;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class TextExtractorTest extends TestCase {

	/**
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testExtraction() {
		ExtractionResult r;
		
		// isSuccessful below requires this path to name a readable file.
		r = new FileTextExtractor().extract( new File( StringDecoder.decode("") ,  StringDecoder.decode("") ) ); // Change the pathname to a real-file
		
		assertTrue(r.isSuccessful());
		System.out.println( r.getText() );
		System.out.println();
		System.out.println();
		
		// The directory extractor takes a File too and gives the same ExtractionResult type.
		r = new DirectoryTextExtractor().extract( new File( StringDecoder.decode("") , StringDecoder.decode("") ) );

		assertTrue(r.isSuccessful());
		System.out.println( r.getText() );
	}

}
