/*
 * Command-line run of ItemStore: it deletes leftover files, builds a fresh store with the default
 * factory, adds a prompted number of RecordHeader items with random fields, then reads back head
 * and tail positions and times lookups by id, printing each result with its search step count. Any
 * exception, including a non-numeric count, is printed and ends the run. interactiveLookup is a
 * separate loop that prints items at positions typed by the user.
 */
package com.velronia.commons.storage;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

public class StoreDemo {

	public static void main(String[] args) {
		File f = new File(unnamed.h.k(""));
		// Any leftover file at either path is removed before the store is built.
		if (f.exists()) {
			f.delete();
		}
		File idx = new File(unnamed.h.k(""));
		if (idx.exists()) {
			idx.delete();
		}
		ItemStore store;
		try {
			store = new ItemStore(unnamed.h.k(""), "", new DefaultItemFactory());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		int baseRecordId = 0;

		try {
			long now = System.currentTimeMillis();
			int totalRecords = Integer.parseInt(TGlob.prompt(unnamed.h.k(""), unnamed.h.k("")));
			for (int i = 0; i < totalRecords; i++) {
				baseRecordId++;

				// Ids are baseRecordId*2, so bulk ids are the even numbers 2 to 2N for N records;
				// N=3 gives 2, 4, 6.
				RecordHeader item = new RecordHeader(baseRecordId*2, unnamed.h.k("")
						, TGlob.getARandomString(30)
						, TGlob.getARandomInt(5000, 1000000));
				store.add(item, true);
				store.update(item);
			}
			int activeRecordsAfterSave = store.getActiveCount();
			System.out.println(unnamed.h.k("") + activeRecordsAfterSave);

			// This id, 2N-5, is odd and falls below the last bulk id: N=10 gives 15, between 14
			// and 16.
			RecordHeader record = new RecordHeader(baseRecordId*2-5, unnamed.h.k("")
				, TGlob.getARandomString(30)
				, TGlob.getARandomInt(5000, 1000000));
			store.add(record, true);	
			store.update(record);

			activeRecordsAfterSave = store.getActiveCount();
			System.out.println(unnamed.h.k("") + baseRecordId + unnamed.h.k("")
					+ TGlob.formatTimeWithUnits(System.currentTimeMillis()-now));

			System.out.println(unnamed.h.k("") + activeRecordsAfterSave);

			// Verify Head - The first item
			StorableItem item = store.getItem(1);
			System.out.println(unnamed.h.k("") + item.toString());
			// Verify Tail			
			try {
				// The inner catch keeps a failed tail read from ending the run, so the lookups
				// below still happen; a failure at the first read skips the second.
				item = store.getItem(activeRecordsAfterSave);
				System.out.println(unnamed.h.k("") + item.toString());
				item = store.getItem(activeRecordsAfterSave+2);
				System.out.println(unnamed.h.k("") + item.toString());
			} catch (IOException ioe){
				System.out.println(unnamed.h.k(""));
			}

		
		// Look up test
		now = System.currentTimeMillis();

		// 1. Test what happens when you add it
		
		store.insert(new RecordHeader(600, unnamed.h.k(""), unnamed.h.k(""), 8349));

		// Only a result above zero is treated as a hit and read back as a RecordHeader; 600 was
		// inserted just above.
		int found = store.find(600);
		System.out.println(unnamed.h.k("") + found + unnamed.h.k("") + store.getLastSearchSteps());
		if (found > 0){
			RecordHeader aDetail = (RecordHeader) store.getItem(found);
			System.out.println (aDetail.toString());
		}
		// 602 is the bulk id 301*2, so it exists only when at least 301 records were added.
		found = store.find(602);
		System.out.println(unnamed.h.k("") + found + unnamed.h.k("") + store.getLastSearchSteps());
		if (found > 0){
			RecordHeader aDetail = (RecordHeader) store.getItem(found);
			System.out.println (aDetail.toString());
		}

		// 2. Test what happens when you look for it
		found = store.find(2);
		System.out.println(unnamed.h.k("") + found + unnamed.h.k("") + store.getLastSearchSteps());

		// totalRecords/2 matches a bulk id only when it is even: 1000 gives 500, a hit, while 10
		// gives 5, which no bulk id equals.
		found = store.find(totalRecords/2);
		System.out.println(unnamed.h.k("") + found + unnamed.h.k("") + store.getLastSearchSteps());

		found = store.find(totalRecords);
		System.out.println(unnamed.h.k("") + found + unnamed.h.k("") + store.getLastSearchSteps());

		// 2N+1 is odd and above every bulk id, and differs from both 2N-5 and 600, so it never
		// matches any id added here.
		found = store.find(totalRecords*2+1);
		System.out.println(unnamed.h.k("") + found + unnamed.h.k("") + store.getLastSearchSteps());

			store.close();

			System.out.println(unnamed.h.k(""));
			
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

	}

	/**
	 * Prompts for record positions and prints the stored item until the exit input is given.
	 * 
	 * @param store
	 */
	public static void interactiveLookup(ItemStore store){
		String val;
		// The loop ends only when the input equals the exit value ignoring case; bad numbers and
		// read errors are logged and the prompt repeats.
		while (!(val=TGlob.prompt(unnamed.h.k(""), unnamed.h.k(""))).equalsIgnoreCase(unnamed.h.k(""))){
			try {
				StorableItem item = store.getItem(Integer.parseInt(val));
				System.out.println(item.toString());
			} catch (NumberFormatException nfe){
				LoggingFW.log(40000, unnamed.h.k("")
						, nfe.getMessage());
			} catch (IOException ioe){
				LoggingFW.log(40000, unnamed.h.k(""), ioe.getMessage());
			}
		}		
	}
}
