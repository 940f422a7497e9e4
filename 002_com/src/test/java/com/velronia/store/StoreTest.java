/*
 * Exercises a PageCache built over FixedRecord entries. setUp removes two files left by earlier
 * runs and opens a fresh store, the test adds 5000 records and checks counts before and after
 * deletes and a purge, and tearDown closes the store. Timings are printed but not asserted.
 */
package com.velronia.store;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.FileUtils;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class StoreTest extends TestCase {

	private PageCache store;

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
		store.close();
	}

	@Override
	protected void setUp() throws Exception {

		super.setUp();
		// Deleting these files first makes the constructed store start empty, so the counts below
		// equal exactly what this test adds.
		File file = new File(StringDecoder.decode(""));
		if (file.exists() == true) {
			file.delete();
		}
		file = new File(StringDecoder.decode(""));
		if (file.exists() == true) {
			file.delete();
		}
		store = new PageCache(
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				new EntryFactory());
	}

	public void testLargeStore() {
		int totalPagesAdded = 5000;
		long startTime = System.currentTimeMillis();
		for (int i = 0; i < totalPagesAdded; i++) {
			// Ids are even, from 0 through 9998, each with a random title and count.
			Record2 record = new FixedRecord(i * 2,
					StringDecoder.decode(""),
					FileUtils.randomString(30),
					FileUtils.randomInt(5000, 1000000));
			try {
				store.add(record, true);
			} catch (IOException e) {
				// The test ends at the first add that throws IOException.
				fail(e.getMessage());
				return;
			}
		}
		long timePassed = System.currentTimeMillis() - startTime;
		System.out.println(StringDecoder.decode("") + totalPagesAdded + StringDecoder.decode("")
							+ timePassed + "");
		try {
			System.out.println(StringDecoder.decode(""));
			store.flush();
			assertEquals(StringDecoder.decode(""), totalPagesAdded, store.getRecordCount());
			System.out.println(StringDecoder.decode(""));
			IntList ids = store.getIds(false);
			assertEquals(StringDecoder.decode(""), totalPagesAdded, ids.size());
			System.out.println(StringDecoder.decode(""));
			store.delete(5);
			store.delete(6);
			ids = store.getIds(false);
			System.out.println(StringDecoder.decode("") + ids.size());
			// The two delete calls are expected to leave getRecordCount at 5000; only purge brings
			// it down, to 4998, as the last assertion checks.
			assertEquals(StringDecoder.decode(""), totalPagesAdded, store.getRecordCount());
			startTime = System.currentTimeMillis();
			store.purge();
			timePassed = System.currentTimeMillis() - startTime;
			System.out.println(StringDecoder.decode("")
							+ timePassed + StringDecoder.decode(""));
			assertEquals(StringDecoder.decode(""), totalPagesAdded-2, store.getRecordCount());

		} catch (IOException e) {
			fail(e.getMessage());
			return;
		} catch (ErrorCodeException e) {
			fail(e.getMessage());
			return;
		}
	}

}
