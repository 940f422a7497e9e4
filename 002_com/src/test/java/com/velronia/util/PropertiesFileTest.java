/*
 * Tests PropertyFileEditor three ways: replacing matches in text read during setUp, replacing
 * inside a copied file, and rewriting HTML attributes from a loaded Properties set. Each check
 * compares the editor's output with expected text read from files.
 */
package com.velronia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class PropertiesFileTest extends TestCase {

	private static final String EMPTY_VALUE = "";
	private static final String EMPTY_TEXT = EMPTY_VALUE;

	String source, expected;
	/*
	 * @see TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		// setUp runs before each test, so both tests see freshly read source and expected text.
		this.source   = FileUtils.readText("");
		this.expected = FileUtils.readText("");
	}

	/*
	 * @see TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testTransform() {
	
		PropertyFileEditor pfe = new PropertyFileEditor();
		String result = pfe.replaceAllMatches(source, StringDecoder.decode(""), StringDecoder.decode(""));

		assertEquals(expected, result);
	}

	public void testFileOperations(){

		PropertyFileEditor pfe = new PropertyFileEditor();
		
		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// The edit is applied to the copy, leaving the file it was copied from as it was.
		try {
			FileUtils.copyFile(new File(""), file);
		} catch (IOException e) {
			fail(StringDecoder.decode(""));
		}
		try {
			pfe.replaceInFile(file, StringDecoder.decode(""), StringDecoder.decode(""));

			String result = FileUtils.readFile(file);
			// The copy is deleted only after this assertion passes, so a failed assertion leaves
			// it on disk.
			assertEquals(expected, result);

			// CLEANUP
			file.delete();
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
		
		// Replace in HTML attributes 
		File op5File = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		Properties properties = new Properties();
		
		try {
			// The content is read before the edit, so the assertion requires
			// replaceInHtmlAttributes to leave this file unchanged.
			String result = FileUtils.readFile(op5File);
			// The same properties are reused for every row of the table below.
			properties.load(new FileInputStream(new File(StringDecoder.decode(""), StringDecoder.decode(""))));
			pfe.replaceInHtmlAttributes(op5File, properties);
			String transformed = FileUtils.readFile(op5File);
			assertEquals(result, transformed);
		} catch (FileNotFoundException e) {
			fail(e.getMessage());
		} catch (IOException e) {
			fail(e.getMessage());
		}
		
		// Each row names a source file, an expected-result file and an output file, in that order.
		String[][] data = {
				{ StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") },
				{ StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") },
				{ StringDecoder.decode(""), StringDecoder.decode(""), StringDecoder.decode("") },
				{ "", StringDecoder.decode(""), StringDecoder.decode("") },
		};
		
		for (int i=0; i<data.length; i++){
			File source = new File(StringDecoder.decode(""), data[i][0]);
			File expected = new File(StringDecoder.decode(""), data[i][1]);
			File output = new File(StringDecoder.decode(""), data[i][2]);
			// Deleting first means each row copies into a fresh output file rather than onto the
			// result of an earlier run.
			output.delete(); //cleanup
			try {
				FileUtils.copyFile(source, output);
				pfe.replaceInHtmlAttributes(output, properties);
				
				String $result = FileUtils.readFile(output);
				String $expected = FileUtils.readFile(expected);
				assertEquals($expected, $result);
			} catch (IOException e) {
				fail(e.getMessage());
			}
		}
	}
}
