/*
 * Round-trips a three-entry map through saveMap and loadMap using two separate store instances.
 */
package com.velronia.commons.util.xml;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class XmlMapStoreTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSaveAndLoadMap() {
		Map<String, String> map = new HashMap<String, String>();
		
		// Two of the three entries have empty values, so the size check also shows that empty
		// values survive the round trip.
		map.put(unnamed.h.k(""), "");
		map.put(unnamed.h.k(""), "");
		map.put(unnamed.h.k(""), unnamed.h.k(""));
		
		String dir = unnamed.h.k("");
		File file = new File(dir, unnamed.h.k(""));
		// The old file is removed first so the exists check proves this save wrote it.
		file.delete();
		
		XmlMapStore store = new XmlMapStore();
		store.saveMap(file, map);
		assertTrue(file.exists());
		
		Map<String, String> actual = new HashMap<String, String>();
		new XmlMapStore().loadMap(file, actual);
		assertEquals(3, actual.size());
		assertTrue(actual.containsKey(unnamed.h.k("")));
	}
}
