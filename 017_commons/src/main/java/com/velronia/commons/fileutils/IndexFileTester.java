/*
 * Exercises IndexedFile from the console. main clears old sample files and fills a new file with
 * records whose keys are even numbers. It then appends one odd-keyed record, reads, updates and
 * searches, printing each result and the search iteration count. displayRecords is a separate
 * interactive loop that reads records by a number typed at the prompt.
 */
package com.velronia.commons.fileutils;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.IOException;

/**
 * A test program to test index file.
 */
public class IndexFileTester {
	public static void main(String[] arg) {
		// Any .idx and .dat files under the same base path as the IndexedFile opened below are
		// deleted first, so records from an earlier run are not carried into this one.
		File dataFile = new File("/data/Sample.idx");
		if (dataFile.exists()) {
			dataFile.delete();
		}
		dataFile = new File("/data/Sample.dat");
		if (dataFile.exists()) {
			dataFile.delete();
		}
		IndexedFile file;
		try {
			file = new IndexedFile("/data/Sample", "rw", new SampleIndexRecordFactory());
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			int recordKey = 0;
			long startTime = System.currentTimeMillis();
			// recordKey is incremented before it is used, so the keys run 2, 4, ..., 2N; with the
			// default count of 5000 the largest key is 10000.
			int inputRecordCount = Integer.parseInt(TGlob.prompt("Enter records to enter: ", "5000"));
			for (int i = 0; i < inputRecordCount; i++) {
				recordKey++;
				SampleIndexRecord candidate = new SampleIndexRecord(recordKey * 2, "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234", TGlob.getARandomString(30), TGlob.getARandomInt(5000, 1000000));
				file.addRecord(candidate, true);
				file.addToIndex(candidate);
			}
			int totalRecords = file.getTotalRecords();
			System.out.println("Total records in the file: " + totalRecords);
			
			// add that last record
			SampleIndexRecord candidate = new SampleIndexRecord(recordKey * 2 - 5, "The 2nd Last Record", TGlob.getARandomString(30), TGlob.getARandomInt(5000, 1000000));
			// Key recordKey * 2 - 5 is odd (9995 for the default count), so it cannot equal any
			// even key written in the loop, and it is added after the largest key.
			file.addRecord(candidate, true);
			file.addToIndex(candidate);			
			totalRecords = file.getTotalRecords();
			System.out.println("Wrote " + recordKey + " records in " + TGlob.formatTimeWithUnits(System.currentTimeMillis() - startTime));
			System.out.println("Total records in the file: " + totalRecords);

			// read first record
			IndexableRecord oneRec = file.read(1);
			System.out.println("First record: " + oneRec.toString());
			
			// Position totalRecords is read as the last record and totalRecords + 2 lies past it;
			// if that read throws IOException, the inner catch reports it and the run goes on to
			// the update and searches.
			try {
				oneRec = file.read(totalRecords);
				System.out.println("Last record: " + oneRec.toString());
				
				oneRec = file.read(totalRecords + 2);
				System.out.println("Invalid record: " + oneRec.toString());
			} catch (IOException ex){
				System.out.println("Unable to read the invalid record.");				
			}

			startTime = System.currentTimeMillis();
			
			// Update record for value 600.
			candidate = new SampleIndexRecord(600, "Updated Value", "Sample Person", 8349);
			file.updateRecord(candidate);

			// now search
			int position = file.searchByKey(600);
			System.out.println("Answer for 600 = " + position + ". Search count = " + file.getSearchIterationCount());
			// A position above zero is taken as a hit and passed straight to read.
			if (position > 0) {
				candidate = (SampleIndexRecord) file.read(position);
				System.out.println(candidate.toString());
			}
			
			position = file.searchByKey(602);
			System.out.println("Answer for 602 = " + position + ". Search count = " + file.getSearchIterationCount());
			if (position > 0) {
				candidate = (SampleIndexRecord) file.read(position);
				System.out.println(candidate.toString());
			}
			
			position = file.searchByKey(2);
			System.out.println("Answer for 1 = " + position + ". Search count = " + file.getSearchIterationCount());

			// With the default count these keys are 2500 and 5000, both even and within 2..10000,
			// while inputRecordCount * 2 + 1 is 10001, which is odd and above every key written.
			position = file.searchByKey(inputRecordCount / 2);
			System.out.println("Answer for input / 2 = " + position + ". Search count = " + file.getSearchIterationCount());

			position = file.searchByKey(inputRecordCount);
			System.out.println("Answer for last record = " + position + ". Search count = " + file.getSearchIterationCount());

			position = file.searchByKey(inputRecordCount * 2 + 1);
			System.out.println("Answer for beyond input = " + position + ". Search count = " + file.getSearchIterationCount());

			file.close();
			System.out.println("Exiting...");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception se) {
			se.printStackTrace();
		}
	}

	/**
	 * Loops until exit is entered in any case. Each other entry is parsed as an int and passed to
	 * read; a non-numeric entry or a failed read is logged, so the loop keeps prompting.
	 */
	public static void displayRecords(IndexedFile file) {
		while (true) {
			String keyValue = TGlob.prompt("Enter id key:", "exit");
			if (keyValue.equalsIgnoreCase("exit")) {
				break;
			}
			try {
				IndexableRecord aRecord = file.read(Integer.parseInt(keyValue));
				System.out.println(aRecord.toString());
			} catch (NumberFormatException e) {
				LoggingFW.log(40000, "FileIndex", e.getMessage());
			} catch (IOException e) {
				LoggingFW.log(40000, "FileIndex", e.getMessage());
			}
		}
	}
}
