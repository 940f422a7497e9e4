/*
 * JUnit 3 tests for CssClassChanger that compare its output against stored expected files in a
 * TestData directory. setUp reads Original.htm and Modified.htm fresh before each test.
 * testModifyValue checks the in-memory rewrite of changeMe to modified. testModifyFile runs the
 * same rewrite on a copy of the file, then checks the Properties-driven modifyFile on Problem.htm
 * and on four JSP file sets.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import junit.framework.TestCase;

/**
 * Test cases for the CssClassChanger class
 */
public class CssClassChangerTest extends TestCase {
	private final static String ORIGINAL_FILE_NAME = "TestData/Original.htm";
	private final static String MODIFIED_FILE_NAME = "TestData/Modified.htm";
	
	// The string read in from the file. The changeMe will be replaced with 'modified'
	String original;

	// The expected string after replacement of changeMe by 'modified'
	String expected;

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		original = TGlob.getFileContents( ORIGINAL_FILE_NAME);
		expected = TGlob.getFileContents( MODIFIED_FILE_NAME);
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * Test method for {@link com.velronia.commons.util.CssClassChanger#modifyValue(java.lang.String, java.lang.String, java.lang.String)}.
	 */
	public void testModifyValue() {
		CssClassChanger changer = new CssClassChanger();

		// Only the class name changeMe is swapped, yet the whole result must equal Modified.htm as
		// a string, so any change outside class attributes fails the test.
		String actual = changer.modifyValue( original, "changeMe", "modified");
		
		assertEquals( expected, actual);
	}

	public void testModifyFile() {
		CssClassChanger changer = new CssClassChanger();

		File tf = new File( "TestData", "OriginalTest.htm");
		try {
			// The test works on a copy so Original.htm stays intact for setUp in later tests. A
			// failed copy ends the test here, since fail throws.
			TGlob.fileCopy( new File( ORIGINAL_FILE_NAME), tf);
		} catch (IOException e1) {
			fail("Unable to copy file.");
		}
		
		try {
			changer.modifyFile( tf, "changeMe", "modified");
			String actual = TGlob.getFileContents( tf);
			assertEquals( expected, actual);

			// This runs only after assertEquals passes, so a failing comparison leaves
			// OriginalTest.htm behind in TestData.
			tf.delete();
		}
		catch (FileNotFoundException e) {
			fail( e.getMessage());
		}
		catch (IOException e1) {
			fail( e1.getMessage());
		}
		
		// --------------------------------------------- stage 2 -----------------------------------------
		
		tf = new File( "TestData", "Problem.htm");
		Properties props = new Properties();
		try {
			String orgStr = TGlob.getFileContents( tf);
			
			props.load( new FileInputStream( new File( "TestData", "ccReplacer.txt")));
			changer.modifyFile( tf, props);
			String modiStr = TGlob.getFileContents( tf);
			// Problem.htm must come out unchanged under the ccReplacer.txt rules. This modifyFile
			// overload logs parse errors instead of throwing, and it writes the file only when a
			// class attribute matched.
			assertEquals( orgStr, modiStr);
		}
		catch (FileNotFoundException e1) {
			fail( e1.getMessage());
		}
		catch (IOException e1) {
			fail( e1.getMessage());
		}
		
		// --------------------------------------------------------------------------------------

		String testFiles[][] = {
				{ "CMSMenu.jsp", "CMSMenuExpected.jsp", "CMSMenuAfter.jsp"},
				{ "ForumPostNewForm.jsp", "ForumPostNewFormExpected.jsp", "ForumPostNewFormAfter.jsp"},
				{ "ConfigureSiteMenu.jsp", "ConfigureSiteMenuExpected.jsp", "ConfigureSiteMenuAfter.jsp"},
				{ "Header.jsp", "HeaderExpected.jsp", "HeaderAfter.jsp"}
		};
		
		for( int r = 0 ; r < testFiles.length ; r++) {
			String testFileSet[] = testFiles[ r];
			
			File originalFile = new File( "TestData", testFileSet[ 0]);
			File expectedFile = new File( "TestData", testFileSet[ 1]);
			File afterFile = new File( "TestData", testFileSet[ 2]);
			
			// Removes any After file left by an earlier run before the original is copied over it.
			afterFile.delete();
			
			try {
				TGlob.fileCopy( originalFile, afterFile);
				// Reuses the props loaded in stage 2, so every JSP set is rewritten with the
				// ccReplacer.txt rules.
				changer.modifyFile( afterFile, props);
				String afterStr = TGlob.getFileContents( afterFile);
				
				String expectedStr = TGlob.getFileContents( expectedFile);
				assertEquals( expectedStr, afterStr);
			} catch (IOException e) {
				fail( e.getMessage());
			}
		}
	}
}
