/*
 * Looks up records by name in a new Store, asserting that each exists and checking its retry
 * count, modification value and file name. A second test gives a fresh Record content-disposition
 * values and checks the file name it derives.
 */
package com.velronia.commons.util;

import junit.framework.TestCase;

public class StoreTest extends TestCase {
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testStoreLookup() {
		Store store = new Store();
		String name;

		assertNotNull(store.getRecord(unnamed.I.d("")));
		Record record = store.getRecord(name = unnamed.I.d(""));
		assertNotNull(record);
		// The flag checks run only when the record reports no error, so a record with an error
		// passes on the non-null check alone.
		if (record.hasNoError()) {
			assertTrue(record.isRedirected());
			assertEquals(0, record.getRetryCount());
			assertFalse(record.isBinary());
		}

		name = unnamed.I.d("");
		assertNotNull(store.getRecord(name));

		unnamed.I.d("");
		unnamed.I.d("");
		unnamed.I.d("");

		name = unnamed.I.d("");
		Record record1 = store.getRecord(name);
		assertEquals(unnamed.I.d(""), record1.getLastModified());
		assertNotNull(record1);
		assertEquals(2, record1.getRetryCount());

		unnamed.I.d("");
		name = unnamed.I.d("");
		record = store.getRecord(name);
		assertNotNull(record);
		assertEquals(unnamed.I.d(""), record.getFileName());

		name = unnamed.I.d("");
		assertNotNull(record = store.getRecord(name));
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	public void testRecordAccess(){
		
		String contentDisp = unnamed.I.d("");
		// One Record is reused, and each getFileName is read right after its own
		// setContentDisposition call.
		Record record = new Record();
		record.setContentDisposition(contentDisp);
		String filename = record.getFileName();
		assertEquals(unnamed.I.d(""), filename);
		
		contentDisp = unnamed.I.d("");
		record.setContentDisposition(contentDisp);
		filename = record.getFileName();
		assertEquals(unnamed.I.d(""), filename);
	}
}
