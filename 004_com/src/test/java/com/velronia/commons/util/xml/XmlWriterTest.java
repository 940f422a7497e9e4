package com.velronia.commons.util.xml;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import junit.framework.TestCase;

/**
 * Writes a map with XmlWriter, turns it into a string, parses that with XmlConfig and reads the
 * map back.
 */
public class XmlWriterTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testWriteAndRead() {
		XmlWriter writer = new XmlWriter(unnamed.h.k(""));
		Map<String, String> map = new Hashtable<String, String>();
		
		map.put(unnamed.h.k(""), unnamed.h.k(""));		
		map.put(unnamed.h.k(""), unnamed.h.k(""));		
		
		// Each map entry becomes a child element whose key is stored as an attribute, which
		// getChildMap reads back as the key.
		writer.addMapElements(unnamed.h.k(""), unnamed.h.k(""), map);
		
		try {
			String xml = writer.toXmlString();
			assertNotNull(xml);
			XmlConfig xmlConfig = new XmlConfig(xml);
			assertTrue(xmlConfig.isLoaded());
			
			Map<String, String> result = xmlConfig.getChildMap(unnamed.h.k(""), unnamed.h.k(""));
			// Both entries must come back, so neither key was lost or merged.
			assertEquals(2, result.size());
			assertEquals(unnamed.h.k(""), result.get(unnamed.h.k("")));
			assertEquals(unnamed.h.k(""), result.get(unnamed.h.k("")));			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
}
