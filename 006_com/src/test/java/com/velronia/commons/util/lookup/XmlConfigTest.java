/*
 * Checks XmlConfig lookups from two sources: text wrapped by fromText, where getValue must return
 * the expected node value and other text must leave nothing loaded, and a file stream read under
 * two settings of one system property, where the second setting must leave the config unloaded.
 */
package com.velronia.commons.util.lookup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class XmlConfigTest extends TestCase {

	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	
	public void testLookup() {
		XmlConfig c = XmlConfig.fromText(StringDecoder.decode(""));
		
		String nodeValue = c.getValue(StringDecoder.decode(""));
		assertEquals(StringDecoder.decode(""), nodeValue);
				
		c = XmlConfig.fromText(StringDecoder.decode(""));
		// isLoaded only tests whether a document is held, so this text must leave none.
		assertFalse(c.isLoaded());
	}

	/**
	 * Test the value of the node.
	 */
	public void testNodeValue() {

		File dbconfigDir = new File(StringDecoder.decode(""));
		File dbconfigFile = new File(dbconfigDir, StringDecoder.decode(""));
		try {
			System.setProperty(StringDecoder.decode(""), "");
			InputStream in = new FileInputStream(dbconfigFile);
			XmlConfig c = new XmlConfig(in);
			String nodeValue = c.getEmbeddedNodeValue("");
			assertEquals(StringDecoder.decode(""), nodeValue);

			// The same file is read again under a different property value, which must stop the
			// document from loading.
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			in = new FileInputStream(dbconfigFile);
			c = new XmlConfig(in);
			assertFalse(c.isLoaded());
		} catch (FileNotFoundException e) {
			e.printStackTrace(); 
			fail(e.getMessage()+StringDecoder.decode(""));
		}
	}

	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
