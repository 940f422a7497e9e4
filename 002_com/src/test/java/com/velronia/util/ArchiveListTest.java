/*
 * Loads two XML files from decoded directory and file names and parses each into a FileIndex. The
 * first must report one file and two names containing expected text. The second is asked to save
 * two key/value pairs, and their values are then checked on the same pair objects. An I/O
 * exception is only printed, so it does not fail the test.
 */
package com.velronia.util;

import com.velronia.http.client.KeyValuePair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class ArchiveListTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testArchiveList() {

		try {
			String strFile = StringDecoder.decode("");
			String strXml = StringDecoder.decode("");
			String xml = FileUtils.readFileToString(new File(strFile, strXml));
			FileIndex backupIndex = new FileIndex(xml);
			List v = backupIndex.getFiles();
			assertEquals(1, v.size());

			v = backupIndex.getNames();
			assertEquals(2, v.size());
			assertTrue(((String)v.get(0)).contains(StringDecoder.decode("")));
			assertTrue(((String)v.get(1)).contains(StringDecoder.decode("")));

			strFile = StringDecoder.decode("");
			strXml = StringDecoder.decode("");
			xml = FileUtils.readFileToString(new File(strFile, strXml));
			backupIndex = new FileIndex(xml);
			List<KeyValuePair> v4Save = new ArrayList<KeyValuePair>();
			KeyValuePair kv1 = new KeyValuePair(StringDecoder.decode(""), "");
			KeyValuePair kv2 = new KeyValuePair(StringDecoder.decode(""), "");
			v4Save.add(kv1);
			v4Save.add(kv2);
			backupIndex.save(v4Save);
			// The assertions read the pairs that were passed to save, so they pass only if save
			// set values on those objects in place.
			assertEquals(StringDecoder.decode(""), ((KeyValuePair)v4Save.get(0)).getValue());
			assertEquals(StringDecoder.decode(""), ((KeyValuePair)v4Save.get(1)).getValue());
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
