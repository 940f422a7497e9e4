/*
 * Round-trips a map through SimpleXMLWriter and SimpleXMLReader; the writer keeps each key in an
 * "id" attribute of a child element, and the reader rebuilds the map from those attributes.
 */
package com.velronia.commons.util.config;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.TestCase;

public class SimpleXMLWriterTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testAddHashtableNode() {
		SimpleXMLWriter xw = new SimpleXMLWriter("test");
		
		Hashtable <String, String> ht = new Hashtable<>();
		ht.put("one", "first");
		ht.put("two", "Second");
		
		// Yields <hello> with two <world> children, e.g. id "one" holding "first"; lookups by key
		// make the Hashtable's iteration order irrelevant.
		xw.addHashtableNode("hello", "world", ht);
		
		try {
			String actual = xw.getXmlString();
			assertNotNull(actual);
			
			SimpleXMLReader reader = new SimpleXMLReader(actual);
			assertTrue(reader.isValid());
			
			Map <String, String> newHt = reader.getHashtableNode("hello", "world");
			assertEquals (2, newHt.size());
			assertEquals ("first", newHt.get("one"));
			assertEquals ("Second", newHt.get("two"));
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
