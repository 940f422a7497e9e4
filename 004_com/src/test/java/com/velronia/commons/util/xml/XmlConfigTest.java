/*
 * Checks that XmlConfig reads a value from a file, and that the same file fails to load once a
 * system property is changed. It also checks fromString with one input that loads and one that
 * does not.
 */
package com.velronia.commons.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import junit.framework.TestCase;

public class XmlConfigTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testEmbeddedNodeValue() {
		File dir = new File(unnamed.h.k(""));
		File configFile = new File(dir, unnamed.h.k(""));
		
		try {
			// The property is set before each parse, since the test expects its value to decide
			// whether the same file loads.
			System.setProperty(unnamed.h.k(""), "");
			FileInputStream input = new FileInputStream(configFile);
			XmlConfig config = new XmlConfig(input);
			String actual = config.getEmbeddedNodeValue("");
			assertEquals(unnamed.h.k(""), actual);
			
			System.setProperty(unnamed.h.k(""), unnamed.h.k(""));				
			input = new FileInputStream(configFile);
			config = new XmlConfig(input);
			assertFalse(config.isLoaded());
						
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// A missing config file fails the test instead of only printing the trace.
			fail(e.getMessage() + unnamed.h.k(""));

		}
	}

	public void testFromString() {
		XmlConfig config = XmlConfig.fromString(unnamed.h.k(""));
		String actual = config.getValue(unnamed.h.k(""));
		assertEquals(unnamed.h.k(""), actual);

		config = XmlConfig.fromString(unnamed.h.k(""));
		// The wrapped second input is expected not to parse, so isLoaded must report false.
		assertFalse(config.isLoaded());
	}
}
