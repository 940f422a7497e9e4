/*
 * Round-trips a map through XmlMapStore: save writes three entries to a file, then a fresh store
 * loads that file into a new empty map, and the test checks the entry count and one key.
 */
package com.velronia.commons.util.lookup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class SavedMapTest extends TestCase {

	public void testSaveAndLoad() {
		Map<String, String> map = new HashMap<String, String>();
		map.put(StringDecoder.decode(""), "");
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));
		map.put(StringDecoder.decode(""), StringDecoder.decode(""));

		File file = new File(StringDecoder.decode(""), StringDecoder.decode(""));
		// Deleting the file first means the exists check below proves this run's save wrote it.
		file.delete();
		new XmlMapStore().save(file, map);
		assertTrue(file.exists());

		map = new HashMap<String, String>();

		new XmlMapStore().load(file, map);
		// Three entries come back only if the three keys put above are distinct, since a repeated
		// key overwrites the earlier value.
		assertEquals(3, map.size());
		assertTrue(map.containsKey(StringDecoder.decode("")));
	}

	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

}
