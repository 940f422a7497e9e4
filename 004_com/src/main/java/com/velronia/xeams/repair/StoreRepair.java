/*
 * Opens an item store at a path taken from the command line or a prompt and checks its integrity.
 * Depending on the result code and the operator's answers, it repairs the index or rebuilds the
 * store, then reads and touches entries to see whether the data loads. main calls repairStore
 * again and again until it returns true. An index repair or an IOException returns false, so the
 * store is reopened and checked again. listEntries and touchEntries share a stride, so a large
 * store is probed at a few positions instead of entry by entry.
 */
package com.velronia.xeams.repair;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.storage.LongPair;
import com.velronia.commons.storage.ItemStore;
import com.velronia.commons.storage.StorableItem;
import com.velronia.xeams.users.StoredFileRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * A command line tool to check and repair an item store.
 *
 */

public class StoreRepair {
	/**
	 * Returns true only when the interactive session reaches its end and closes the store; every
	 * other exit returns false.
	 */
	private static boolean repairStore(String inPath, boolean autoYes) {

		try {
			// Instantiate the ItemStore object
			ItemStore itemStore = new ItemStore(inPath, "", StoredFileRecord::new); 
			// Count taken before any rebuild; it is replaced after a rebuild so later loops see
			// the new number of records.
			int size = itemStore.getRecordCount();
			int resultCode = 0;
			LongPair stats = new LongPair();
			// checkIntegrity fills stats and returns a code: 0 needs no repair, -2 or any positive
			// code offers an index repair, and -3000 gets its own offer.
			resultCode = itemStore.checkIntegrity(stats);
			System.out.println(StringDecoder.decode("")+stats.getSecond()+StringDecoder.decode("")+stats.getFirst()+StringDecoder.decode("")+resultCode);

			if (resultCode == 0) {
				System.out.println(StringDecoder.decode(""));
			} else if (resultCode == -2 || resultCode > 0) {
				// With autoYes the prompt is skipped and a fixed answer is used, which is then
				// compared below like a typed one.
				String oldRawFilesString = autoYes ? StringDecoder.decode("") :
					 TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
					
				if (oldRawFilesString.equalsIgnoreCase(StringDecoder.decode(""))) {
					String details = itemStore.getErrorDetails();
					if (details.length() > 0) {
						System.out.println(StringDecoder.decode("")+details);
						System.out.println(StringDecoder.decode(""));
					}
					// A failed index repair is only printed; the store is still closed and false
					// returned, so main reopens and rechecks it.
					try {itemStore.repairIndex();} catch (VelroniaException se) {System.out.println(se.getMessage());}
					
					itemStore.close();
					System.out.println(StringDecoder.decode(""));
					return false;
				}
			} else if (resultCode == -3000) {
				String oldRawFilesString = autoYes ? StringDecoder.decode("") :
					 TGlob.prompt(StringDecoder.decode("")+resultCode+StringDecoder.decode(""), StringDecoder.decode(""));
					
				if (oldRawFilesString.equalsIgnoreCase(StringDecoder.decode(""))) {
					try {
						itemStore.repairIndex();
						// In this branch the store is closed only when repairIndex succeeds.
						itemStore.close();
						System.out.println(StringDecoder.decode(""));
					} catch (VelroniaException se) {
						System.out.println(se.getMessage());
					}
					return false;
				}
			}
			
			// The rebuild offer is reached for every code that did not return above, and it is
			// always prompted, even with autoYes.
			String oldRawFilesString = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
			if (oldRawFilesString.equalsIgnoreCase(StringDecoder.decode(""))) {
				try {
					System.out.println(StringDecoder.decode(""));
					itemStore.rebuild();
					
					itemStore.close();
					// Reopening after the rebuild gives a fresh record count for sampling and for
					// saveStats.
					itemStore = new ItemStore(inPath, "", StoredFileRecord::new);
					size = itemStore.getRecordCount();
					System.out.println(StringDecoder.decode("") + size);
					
					saveStats(itemStore, size, inPath);
				} catch (VelroniaException se) {
					System.out.println(se.getMessage());
				}
			}
			
			// Try different techniques to load the data
			int increment = size/5;
			// Example: size 50 gives increment 10, so positions 1, 12, 23, 34 and 45 are visited,
			// then 50 as the last record. Any size under 10 steps through every entry.
			if (size < 10) increment = 0; // This will allow going through each entry one at a time
			listEntries(itemStore, size, increment);
			touchEntries(itemStore, size, increment);

			String input;
			int number;
			do {
				// Read and touch single entries until the user stops
				input = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
				// Any other input is parsed as a record position, read, printed and touched.
				if (input.equals(StringDecoder.decode("")))
					break;
				
				number = Integer.parseInt(input);
				StorableItem sImp = itemStore.readItem(number);
				System.out.println(StringDecoder.decode("")+input + StringDecoder.decode("")+sImp.toString());
				itemStore.touchItems(number, number);
			} while (true);
			itemStore.close();
			return true;
		} catch (IOException ioe) {
			
			ioe.printStackTrace();

		}
		return false;
	}
	/**
	 * One answer samples entries with the stride; another reads every entry and reports how many
	 * are deleted.
	 */
	private static void listEntries(ItemStore itemStore, int size, int increment) throws IOException {
		
		String oldRawFilesString = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (oldRawFilesString.equalsIgnoreCase(StringDecoder.decode(""))) {
			int currPos = 1;
			while (currPos <= size) {
				try {
					StorableItem sImp = itemStore.readItem(currPos);
					System.out.println(StringDecoder.decode("")+currPos + StringDecoder.decode("")+sImp.toString());
				} catch (IOException e) {
					e.printStackTrace();
				}
				currPos = currPos + increment + 1;
			}
			
			// The stride can skip the final record (45 is the last visit for size 50), so it is
			// read separately.
			if (increment > 0) {
				// Get the last record
				StorableItem sImp = itemStore.readItem(size);
				System.out.println(StringDecoder.decode("")+size + StringDecoder.decode("")+sImp.toString());
			}
		} else if (oldRawFilesString.equalsIgnoreCase(StringDecoder.decode(""))) {
			int deletedCount = 0;
			
			int currPos = 1;
			while (currPos <= size) {
				try {
					StorableItem sImp = itemStore.readItem(currPos);
					System.out.println(StringDecoder.decode("") + currPos + StringDecoder.decode("") + sImp.toString());
					if (sImp.isDeleted()) deletedCount++;
				} catch (IOException e) {
					e.printStackTrace();
				}
				currPos = currPos + 1;
			}
			System.out.println(StringDecoder.decode(""));
			System.out.println(StringDecoder.decode("") + size + StringDecoder.decode("") + deletedCount);
			System.out.println(StringDecoder.decode(""));
		}
				
		return;
		
	}
	public static void main(String[] args) {

		String inFilePath = null;
		
		if (args.length > 0) {
			// The argument after the matching flag is taken as the store path; a later match
			// overrides an earlier one.
			for (int loc = 0; loc < args.length; loc++) {
				if (args[loc].equals(StringDecoder.decode(""))) {
					inFilePath = args[loc+1];
				}
			}
		}
		
		if (inFilePath == null) {
			inFilePath = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			System.out.println(StringDecoder.decode("")+new File(inFilePath).getAbsolutePath());
		}

		String autoYesStr = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		// Loops until one session finishes normally.
		while (!repairStore(inFilePath, autoYesStr.equalsIgnoreCase(StringDecoder.decode("")))) {}
		
	}
	/**
	 * Counts deleted records and writes the counts into a properties file whose name is built from
	 * the store path.
	 */
	private static void saveStats(ItemStore itemStore, int size, String inPath) {
		int currPos = 1;
		int deletedCount = 0;
		int maxSpace = 0;
		// gaps and maxSpace are never changed, so they are written as zero.
		int gaps = 0;
		
		while (currPos <= size) {
			try {
				StorableItem sImp = itemStore.readItem(currPos);
				if (sImp.isDeleted()) deletedCount++;
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
			currPos = currPos + 1;
		}
		
		Properties props = new Properties();
		String propFileName = inPath + "";

		try {
			props.load(new FileInputStream(propFileName));
			String freq = props.getProperty("");
			// r stays 10 when the stored value is missing or not a number; otherwise it is the
			// stored value plus one, e.g. 4 becomes 5.
			int r = 10;
			try {
				r = Integer.parseInt(freq);
				r += 1;
			} catch (Exception e) {
				System.out.println(StringDecoder.decode(""));
			}
			// Live records are size minus deleted, e.g. 20 records with 3 deleted gives 17.
			props.setProperty("",(size-deletedCount)+"");
			props.setProperty("",gaps+"");
			props.setProperty("",maxSpace+"");
			props.setProperty(StringDecoder.decode(""),deletedCount+"");
			props.setProperty("",r+"");
			try {
				FileOutputStream fos = new FileOutputStream(propFileName);
				props.store(fos, StringDecoder.decode(""));
				fos.close();
				
			} catch (IOException ex1) {
				System.out.println(ex1.getMessage());
			}
		} catch (IOException ex) {
			// If the existing file cannot be loaded, nothing is written.
			System.out.println(StringDecoder.decode("")+ex.getMessage());
		}
	}

	/**
	 * Uses the same stride and last-record step as listEntries, but touches entries instead of
	 * reading them.
	 */
	private static void touchEntries(ItemStore itemStore, int size, int increment) throws IOException {
		String oldRawFilesString = TGlob.prompt(StringDecoder.decode(""), StringDecoder.decode(""));
		if (oldRawFilesString.equalsIgnoreCase(StringDecoder.decode(""))) {

			int currPos = 1;
			while (currPos <= size) {
				System.out.print(StringDecoder.decode("")+currPos+StringDecoder.decode(""));
				// Equal start and end positions touch exactly one record.
				itemStore.touchItems(currPos, currPos);
				currPos = currPos + increment + 1;
			}
			
			if (increment > 0) {
				// Get the last record
				System.out.print(StringDecoder.decode("")+size+StringDecoder.decode(""));
				itemStore.touchItems(size, size);
			}
		} else if (oldRawFilesString.equalsIgnoreCase(StringDecoder.decode(""))) {
			int currPos = 1;
			while (currPos <= size) {
				System.out.print(StringDecoder.decode("")+currPos+StringDecoder.decode(""));
				itemStore.touchItems(currPos, currPos);
				currPos = currPos + 1;
			}
		}
				
		return;
		
	}
}
