/*
 * JUnit 3 test of ItemStore: setUp removes leftover files and opens a fresh store, testBulkAdd
 * adds 5000 RecordHeader items, saves, builds the index, marks two entries deleted and compacts,
 * and tearDown closes the store. The assertions expect getActiveCount to stay at 5000 after
 * markDeleted and to drop to 4998 only after compact.
 */
package com.velronia.commons.storage;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class StoreTest2 extends TestCase {

	private ItemStore store;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Reset the existing data file
		File f = new File(unnamed.h.k(""));
		if (f.exists()) {
			f.delete();
		}
		File index = new File(unnamed.h.k(""));
		if (index.exists()) {
			index.delete();
		}

		store = new ItemStore(unnamed.h.k(""), "", new DefaultItemFactory());
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		// Closing here runs after every test, including one ended by fail.
		store.close();
	}
	
	
	public void testBulkAdd() {
		int counter=0;
		int totalRecords = 5000;
		long now = System.currentTimeMillis();
		while (counter < totalRecords){
			// Ids are counter*2, giving 0, 2, ... 9998 for 5000 records.
			RecordHeader item = new RecordHeader(counter*2, unnamed.h.k("")
					, TGlob.getARandomString(30)
					, TGlob.getARandomInt(5000, 1000000));
			try {
				store.add(item, true);
			} catch (IOException e1) {
				fail(e1.getMessage());
				return;
			}
			counter++;
		}
		System.out.println(unnamed.h.k("") + totalRecords + unnamed.h.k("") + (System.currentTimeMillis()-now));

		try {
			System.out.println(unnamed.h.k(""));
			store.save(); 
			assertEquals(unnamed.h.k(""), totalRecords, store.getActiveCount());
			
			System.out.println(unnamed.h.k(""));
			SortedIntList sil = store.buildIndex(false);
			assertEquals(unnamed.h.k(""), totalRecords, sil.size());
			
			System.out.println(unnamed.h.k(""));
			store.markDeleted(5);
			store.markDeleted(6);
			sil = store.buildIndex(false);
			// Index size after the two deletions is printed but not asserted.
			System.out.println(unnamed.h.k("") + sil.size());
			assertEquals(unnamed.h.k(""), totalRecords, store.getActiveCount());
			
			now = System.currentTimeMillis();
			store.compact();
			System.out.println(unnamed.h.k("") + (System.currentTimeMillis()-now) + unnamed.h.k(""));
			assertEquals(unnamed.h.k(""), totalRecords-2, store.getActiveCount());
		
		} catch (IOException e) {
			fail (e.getMessage());
		} catch (VelroniaException e) {
			fail (e.getMessage());
		}		
	}


}
