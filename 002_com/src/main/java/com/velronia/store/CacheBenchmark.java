/*
 * Exercises a PageCache built from two names and an EntryFactory, after deleting two files if they
 * exist. main reads an iteration count, then adds and at once removes that many FixedRecord
 * objects, timing the loop. It then reads records by position, updates one, searches the index for
 * several keys while printing statistics, and closes the cache. runInteractive is a separate loop
 * that prints records at typed positions. An exception in main is printed as a stack trace and
 * ends the run.
 */
package com.velronia.store;

import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import java.io.File;
import java.io.IOException;

/**
 * This class tests the performance of this cache. 
 */
public class CacheBenchmark {

	/**
	 * Run this cache in an interactive mode. Print the record at each 
	 * position entered, until the input matches the terminating value.
	 */
	public static void runInteractive(PageCache cache) {
		while (true) {
			// Each pass reads one line of input. The loop ends only when that input matches the
			// terminating string, ignoring case.
			String pos = FileUtils.readInput(unnamed.b.g(""),  unnamed.b.g(""));
			if (pos.equalsIgnoreCase(unnamed.b.g("")))
				break;
			try {
				// Input that is not an integer throws NumberFormatException. It is logged at level
				// 40000 and the loop asks again.
				final int position = Integer.parseInt(pos);
				// An IOException from getRecord is logged the same way, and the loop continues.
				final Record2 r = cache.getRecord(position);
					System.out.println(r.toString());
			}
			catch (NumberFormatException nfe) {
				LoggingFW.log(40000, unnamed.b.g(""), nfe.getMessage());
			}
			catch (IOException ioe) {
				LoggingFW.log(40000, unnamed.b.g(""), ioe.getMessage());
			}
		}
	}
	
	
	/**
	 * Performance tuning for the PageCache class.
	 */
	public static void main (String[] args) {
		// cleanup pre-existing files
		File f = new File(unnamed.b.g(""));
		if (f.exists()) {
			f.delete();
		}
		f = new File(unnamed.b.g(""));
		if (f.exists()) {
			f.delete();
		}
		
		PageCache cache;
		try {
			cache = new PageCache(unnamed.b.g(""),
								  unnamed.b.g(""),
								  new EntryFactory());
		} catch (IOException e3) {
			// If the cache cannot be created, main returns before any test runs.
			e3.printStackTrace();
			return;
		}
		
		try {
			int counter=0;
			final long start = System.currentTimeMillis();
			// If the count read here is not a number, the NumberFormatException is caught by the
			// generic Exception handler at the end of main.
			final int ITERATIONS = Integer.parseInt(FileUtils.readInput(unnamed.b.g(""),  unnamed.b.g("")));
			for (int i1=0; i1<ITERATIONS; i1++) {
				counter++;
				// Keys are counter*2, so all are even. For ITERATIONS 1000 they run 2, 4, up to
				// 2000. Each record gets a 30-character random string and a random int from
				// FileUtils.randomInt(5000, 1000000).
				FixedRecord r = new FixedRecord(counter * 2, unnamed.b.g(""), FileUtils.randomString(30), FileUtils.randomInt(5000, 1000000));
				// Add and then remove each record
				cache.addRecord(r, true);
				cache.removeRecord(r);
			}
			// Each record was removed right after it was added, so this count shows what the add
			// and remove pairs left in the cache.
			int records = cache.getRecordCount();
			System.out.println(unnamed.b.g("") + records);
			// counter*2-5 is odd, for example 1995 when counter is 1000, so it matches no key used
			// in the loop.
			FixedRecord last = new FixedRecord(counter * 2 - 5, unnamed.b.g(""), FileUtils.randomString(30), FileUtils.randomInt(5000, 1000000));
			cache.addRecord(last, true);
			cache.removeRecord(last);
			records = cache.getRecordCount();
			// The duration runs from start, so it covers the loop and the extra add and remove.
			System.out.println(unnamed.b.g("") + counter + unnamed.b.g("") + FileUtils.formatDuration(System.currentTimeMillis()-start));
			System.out.println(unnamed.b.g("") + records);
			
			{
				// Test 1: Single
				Record2 r = cache.getRecord(1);
				System.out.println(unnamed.b.g("") + r.toString());
			}
			
			{
				// Test 2: Last record and beyond the end
				try {
					// Position records+2 lies past the reported count. An IOException from either
					// read prints a message here instead of ending the run.
					Record2 r = cache.getRecord(records);
					System.out.println(unnamed.b.g("") + r.toString());
					
					r = cache.getRecord(records+2);
					System.out.println(unnamed.b.g("") + r.toString());
				} catch (IOException e) {
					System.out.println(unnamed.b.g(""));
				}
			}
			
			{
				// Test 3: Update
				System.currentTimeMillis();
				cache.updateRecord(new FixedRecord(600, unnamed.b.g(""), unnamed.b.g(""), 8349));
			}
			
			{
				// Test 4: Index Search
				int position = cache.findIndex(600);
				System.out.println(unnamed.b.g("") + position + unnamed.b.g("") + cache.getStatistics());
				// The record is read back only when findIndex returns a positive position.
				if (position > 0) {
					FixedRecord f2 = (FixedRecord)cache.getRecord(position);
					System.out.println(f2.toString());
				}

				// 602 is even, so the loop used it as a key whenever ITERATIONS is at least 301.
				position = cache.findIndex(602);
				System.out.println(unnamed.b.g("") + position + unnamed.b.g("") + cache.getStatistics());
				if (position > 0) {
					FixedRecord f2 = (FixedRecord)cache.getRecord(position);
					System.out.println(f2.toString());
				}

				// beyond low
				position = cache.findIndex(2);
				System.out.println(unnamed.b.g("") + position + unnamed.b.g("") + cache.getStatistics());
				
				// between low and high
				position = cache.findIndex(ITERATIONS / 2);
				System.out.println(unnamed.b.g("") + position + unnamed.b.g("") + cache.getStatistics());
				
				// on high
				position = cache.findIndex(ITERATIONS);
				System.out.println(unnamed.b.g("") + position + unnamed.b.g("") + cache.getStatistics());

				// beyond high
				position = cache.findIndex(ITERATIONS * 2 + 1);
				// 2*ITERATIONS+1 is odd and lies above 2*ITERATIONS, the largest key the loop
				// added.
				System.out.println(unnamed.b.g("") + position + unnamed.b.g("") + cache.getStatistics());
			}
			
			cache.close();
			
			System.out.println(unnamed.b.g(""));
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
