/*
 * Exercises IndexedFile end to end: writes 5000 sample records, rebuilds the index, checks record
 * and index counts, marks two records deleted by position and purges them, expecting two fewer
 * records. setUp removes the .idx and .dat files for the /data/Sample base path so each run starts
 * empty, and tearDown closes the file.
 */
package com.velronia.commons.fileutils;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class IndexedFileTest extends TestCase {

	private IndexedFile	guineaPig;
	
	/**
	 * @see TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		
		super.setUp();
		
		File dataFile = new File("/data/Sample.idx");
		if ( dataFile.exists() == true)
			dataFile.delete();
		
		dataFile = new File("/data/Sample.dat");
		if ( dataFile.exists() == true)
			dataFile.delete();
		
		// Opened read-write with the sample factory, which supplies empty SampleIndexRecord
		// objects for data to be read into.
		guineaPig = new IndexedFile( "/data/Sample", "rw", new SampleIndexRecordFactory());
	}

	/**
	 * @see TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
		guineaPig.close();
	}

	public void testAddRecord() {

		int total = 5000;
		
		long startTime = System.currentTimeMillis();
		
		SampleIndexRecord candidate = null;
		
		for ( int i = 0; i < total; i++ ) {
			
			// Ids are i*2, so keys run 0, 2, ..., 9998 in ascending order with gaps; the first
			// name is exactly 30 characters, so write neither pads nor cuts it.
			candidate = new SampleIndexRecord( i*2, "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234", TGlob.getARandomString(30), TGlob.getARandomInt(5000, 1000000));
			
			try {
				guineaPig.addRecord( candidate, true );
			} catch (IOException e ) {
				fail( e.getMessage() );
				return;
			}
			
		}
		
		System.out.println( "Wrote " + total + " messages in " + ( System.currentTimeMillis() - startTime ) + "ms" );
		
		try {
			System.out.println( "Building index..." );
			guineaPig.rebuildIndexFile();
			assertEquals( "Total messages in file should be 100", total, guineaPig.getTotalRecords() );
			
			System.out.println( "Creating DiskBackedArray..." );
			DiskBackedArray allIndex = guineaPig.getIndexArray(false);
			assertEquals( "Index count before deletion should be 100", total, allIndex.size() );

			System.out.println( "Deleting 2 records..." );
			guineaPig.deleteByPos( 5 );
			guineaPig.deleteByPos( 6 );
			allIndex = guineaPig.getIndexArray(false);

			System.out.println( "Index count after deletion: " + allIndex.size() );
			
			// Deleting only marks records, so the total is still 5000 until purge removes them.
			assertEquals( "Total messages in file should be 100", total, guineaPig.getTotalRecords() );

			startTime = System.currentTimeMillis();
			guineaPig.purge();
			System.out.println( "Purging took " + ( System.currentTimeMillis() - startTime ) + " ms." );
			
			// After purging, 5000 - 2 = 4998 records remain.
			assertEquals( "Total messages in file should be 98", total-2, guineaPig.getTotalRecords() );
		} catch (IOException e) {
			fail( e.getMessage() );
		} catch (VelroniaException e) {
			fail( e.getMessage() );
		}

	}

}
