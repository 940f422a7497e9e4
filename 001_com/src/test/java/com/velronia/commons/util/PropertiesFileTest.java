/*
 * Tests PropertyReplacer against fixture files. Pattern replacement in a copied file and in a
 * string must produce the expected content. Property-driven replacement of HTML attributes must
 * leave one file unchanged and turn each of four originals into its expected file.
 */
package com.velronia.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import junit.framework.TestCase;

public class PropertiesFileTest extends TestCase {
	String sourceContent;
	String expectedContent;
	private static final String DEFAULT_PATH = "";
	private static final String DEFAULT_KEY = "";
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Both fixtures are loaded before each test, so testPropertyRoundTrip compares against the
		// same expected content as the file-based check.
		sourceContent = FileUtil.readContent("");
		expectedContent = FileUtil.readContent("");
	}

	/**
	 * Test basic property replacement in files.
	 */
	public void testWriteAndReadProperties () {
		PropertyReplacer t = new PropertyReplacer();

		File f1 = new File(unnamed.I.C(""), unnamed.I.C(""));

		try {
			// Works on a copy so the source fixture stays intact; a failed copy ends the test
			// before any replacement.
			FileUtil.copyFile(new File("") , f1);
		} catch (IOException e1) {
			fail(unnamed.I.C(""));
		}

		try {
			t.replaceInFile(f1, unnamed.I.C(""), unnamed.I.C(""));

			String after1 = FileUtil.readFile(f1);
			assertEquals(expectedContent, after1);
			// The copy is deleted only after a matching result, because a failed assert throws
			// first.
			f1.delete();
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}

		// replacement with properties must leave this file unchanged
		File orgHtml = new File(unnamed.I.C(""), unnamed.I.C(""));
		Properties props = new Properties();		
		try {
			String before = FileUtil.readFile(orgHtml);
			// These loaded properties are reused by every case in the loop below.
			props.load(new FileInputStream(new File(unnamed.I.C(""), unnamed.I.C(""))));
			t.replaceInHtmlAttributes(orgHtml, props);
			String result = FileUtil.readFile(orgHtml);
			// Replacement must change nothing in this file.
			assertEquals(before, result);
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
		
		// each entry: original file, expected file, result file
		String[][] configs = new String[][] {
				{unnamed.I.C(""), unnamed.I.C(""), unnamed.I.C("")},
				{unnamed.I.C(""), unnamed.I.C(""), unnamed.I.C("")},
				{unnamed.I.C(""), unnamed.I.C(""), unnamed.I.C("")},
				{"", unnamed.I.C(""), unnamed.I.C("")}
		};

		for (int i = 0; i < configs.length; i++) {
			File origFile = new File(unnamed.I.C(""), configs[i][0]);
			File expected = new File(unnamed.I.C(""), configs[i][1]);
			File result = new File(unnamed.I.C(""), configs[i][2]);
			// Stale output from an earlier run is removed before copying.
			result.delete();
			try {
				FileUtil.copyFile(origFile , result);
				// Replacement works in place on the copied result file, which is then compared
				// with the expected file.
				t.replaceInHtmlAttributes(result, props);
				String actual = FileUtil.readFile(result);

				assertEquals(FileUtil.readFile(expected), actual);
			} catch (IOException e) {
				fail(e.getMessage());
			}
		}
	}

	/**
	 * Test replacement in a string
	 *
	 */
	public void testPropertyRoundTrip () {
		PropertyReplacer t = new PropertyReplacer();
		String newContent = t.replaceAllMatches 
			(sourceContent, unnamed.I.C(""), unnamed.I.C(""));

		assertEquals(expectedContent, newContent);
	}

}
