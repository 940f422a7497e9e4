package com.velronia.xeams.repair;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.storage.LongPair;
import com.velronia.commons.storage.ItemStore;
import com.velronia.xeams.users.StoredFileRecord;
import com.velronia.xeams.users.UserManager;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

/**
 * Tests Item Store for proper reading and writing of data 
 *
 */

public class StoreRepairTest {
	
	String storePath = "";

	/**
	 * Adds several items to a store, reads items from it and deletes some of
	 * them
	 */
	@Test
	public void testStoreOperations() {

		int capacity = 10; // Number of items written to the store

		try {
			// Create the item store.
			ItemStore itemStore = new ItemStore(storePath, "", new UserManager());

			for (int i = 0; i < capacity; i++) {

				// Create an object and write it to the stream
				StoredFileRecord sf = new StoredFileRecord();
				try {
					sf.loadFromString(StringDecoder.decode("") + i + StringDecoder.decode(""));
					sf.setStorageType(1);
					sf.setDeleted(false);
					sf.applyFlagNames(null, true);
				} catch (InvalidInputException ipe) {
					LoggingFW.log(40000, this, ipe.getMessage(),ipe);
					return;
				}
				itemStore.addItem(sf, false);
				itemStore.updateItem(sf);
			}

			// Verify that all items are in the store.
			LongPair stats = new LongPair();
			Assert.assertTrue(itemStore.getRecordCount() == capacity);
			int retCode = itemStore.checkIntegrity(stats);
			Assert.assertTrue(retCode == 0);

			itemStore.close();

			// open the store again and see if the content is accurate
			itemStore = new ItemStore(storePath, "", new UserManager());

			for (int i = 0; i < capacity; i++) {
				int absPos = itemStore.getAbsolutePosition(i);
				Assert.assertTrue(absPos - 1 == i);
			}

			// Delete an item
			int deletePos = TGlob.getARandomInt(0, capacity);
			itemStore.deleteItem(deletePos); // Call delete twice to make sure it
										// doesn't throw any error

			// Try accessing an item from the deleted position. It should return
			// -1 now
			itemStore.deleteItem(deletePos);
			for (int i = 0; i < capacity; i++) {
				int absPos = itemStore.getAbsolutePosition(i);
				if (i == deletePos) {
					Assert.assertTrue(absPos == -1);
				} else {
					Assert.assertTrue(absPos - 1 == i);
				}
			}

			Assert.assertTrue(itemStore.getAbsolutePosition(-1) == -1);
			Assert.assertTrue(itemStore.getAbsolutePosition(capacity) == -1);
			Assert.assertTrue(itemStore.getAbsolutePosition(capacity+1) == -1);
			Assert.assertTrue(itemStore.getRecordCount() == capacity);

			// Rebuild and check the stats again
			itemStore.rebuild();

			int size = itemStore.getRecordCount();
			Assert.assertEquals(StringDecoder.decode(""), capacity-1, size);

			// Now delete all the records from the store and then check its size
			// and rebuild the store
			for (int i = 1; i <= size; i++) {
				itemStore.deleteAtPosition(i);
			}

			// Deleted records stay counted until the store is rebuilt
			Assert.assertTrue(itemStore.getRecordCount() == size);

			// Now rebuild
			itemStore.rebuild();

			// Once the item store is rebuild, then the number or records should
			// go to zero
			size = itemStore.getRecordCount();
			Assert.assertEquals(StringDecoder.decode(""), 0L, size);
			
			Assert.assertEquals(StringDecoder.decode(""), -1L, itemStore.getAbsolutePosition(232323232));
			itemStore.close();

		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (VelroniaException se) {
			se.printStackTrace();
		}
	}

	@Before
	public void setUp() throws Exception {
		deleteFiles();
	}

	@After
	public void tearDown() throws Exception {

		deleteFiles();
	}

	private void deleteFiles() {

		// Make sure no data and index files from the previous run are around.
		File indexFile = new File(storePath + "");
		if (indexFile.exists()) {
			indexFile.delete();
		}

		File dataFile = new File(storePath + "");
		if (dataFile.exists()) {
			dataFile.delete();
		}
	}
}
