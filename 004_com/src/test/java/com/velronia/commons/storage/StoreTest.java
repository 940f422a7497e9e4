/*
 * Checks that PersistentSetMap entries survive a save and reload: after three adds and a save, a
 * fresh store on the same file must hold one key with three values, including the last one added.
 */
package com.velronia.commons.storage;

import com.velronia.commons.exception.InvalidInputException;

import java.io.File;

import junit.framework.TestCase;

public class StoreTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testStore() {
		// Starts with no file, so entries left from earlier runs cannot change the counts.
		testFile().delete();
		String value = unnamed.h.k("");
		PersistentSetMap store = createStore();
		try {
			store.add(unnamed.h.k(""), unnamed.h.k(""));
			store.add(unnamed.h.k(""), unnamed.h.k(""));
			store.add(unnamed.h.k(""), value);
		} catch (InvalidInputException e) {
			fail(e.getMessage());
		}
		store.save();


		store = createStore();
		assertEquals(1, store.size());
		assertEquals(3, store.get(unnamed.h.k("")).size());
		assertTrue(store.get(unnamed.h.k("")).contains(value));
	}

	private File testFile() {
		return new File(unnamed.h.k(""), unnamed.h.k(""));
	}

	/**
	 * Overrides the file hook so that every store made here shares the test file.
	 */
	private PersistentSetMap createStore() {
		PersistentSetMap store = new PersistentSetMap() {
			protected File getFile() {
				return testFile();
			}
			protected String getSeparator() {
				return "";
			}
		};
		return store;
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}
}
