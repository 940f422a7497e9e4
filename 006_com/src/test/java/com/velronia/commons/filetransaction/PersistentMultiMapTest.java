/*
 * Checks that values added to a PersistentMultiMap survive a save and a reload through a new
 * instance. createStore builds an anonymous subclass that uses getTestFile and a fixed separator.
 * The file is deleted before the first store is made, because the constructor loads it straight
 * away.
 */
package com.velronia.commons.filetransaction;

import com.velronia.commons.exception.InvalidInputException;

import java.io.File;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class PersistentMultiMapTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	private PersistentMultiMap createStore() {
		return new PersistentMultiMap(){

			@Override
			protected File getFile() {
				return getTestFile();
			}

			@Override
			protected String getSeparator() {
				return("");
			}};
	}
	
	public void testSaveAndReload() {
		// Without this deletion, the constructor would load entries from an earlier run and change
		// the counts.
		getTestFile().delete();

		String value3 = StringDecoder.decode("");
		PersistentMultiMap store = createStore();
		try {
			store.addValue(StringDecoder.decode(""), StringDecoder.decode(""));
			store.addValue(StringDecoder.decode(""), StringDecoder.decode(""));
			store.addValue(StringDecoder.decode(""), value3);
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		store.save();

		// The new instance re-reads the saved file. The assertions expect one key with three
		// values, so the three added pairs must share one key and have distinct values.
		store = createStore();
		assertEquals(1, store.size());
		assertEquals(3, store.getValues(StringDecoder.decode("")).size());
		assertTrue(store.getValues(StringDecoder.decode("")).contains(value3));
	}

	private File getTestFile(){
		return new File(StringDecoder.decode(""), StringDecoder.decode(""));		
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
