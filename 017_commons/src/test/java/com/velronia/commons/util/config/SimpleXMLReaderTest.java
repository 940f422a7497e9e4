/*
 * Exercises SimpleXMLReader on a wrapped snippet and on a file stream, checking a value that
 * parses and input the reader is expected to reject, where isValid reports false.
 */
package com.velronia.commons.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import junit.framework.TestCase;

public class SimpleXMLReaderTest extends TestCase {

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testOneValue(){
		
		String input = 	"<one>Hello</one>";
		// The snippet is wrapped in a dummy root, so the path "one" resolves below that root to
		// "Hello".
		SimpleXMLReader reader = SimpleXMLReader.createSnippetReader(input);
		
		String actual = reader.getValue("one");
		String expected = "Hello";
		assertEquals ( expected, actual);
		
		// The opening and closing tag names differ, so the test expects no document and isValid to
		// be false.
		reader = SimpleXMLReader.createSnippetReader("<invalid>Hello</nvalid>");
		assertFalse (reader.isValid());
		
		
	}

	public void testSimpleXMLReaderString() {
		
		File file = new File("TestData");
		File f = new File (file, "simple.xml");
		try {
			// TestData/simple.xml is read twice: with this property "false" the h1 value is
			// expected, and with "true" the reader is expected to be invalid.
			System.setProperty("prevent.external.dtd", "false");
			InputStream inputStream = new FileInputStream(f);
			SimpleXMLReader reader = new SimpleXMLReader (inputStream);
			String actual = reader.getEmbeddedNodeValue("h1");
			String expected = "Hello";
			assertEquals (expected, actual);
			
			System.setProperty("prevent.external.dtd", "true");
			inputStream = new FileInputStream(f);
			reader = new SimpleXMLReader (inputStream);
			assertFalse (reader.isValid());
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			fail (e.getMessage() + " not found");
		}
		
		
	}

}
