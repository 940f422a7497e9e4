/*
 * Checks that values survive a save and reload: three values under one key, one of them a
 * Devanagari string, are saved, then a fresh object reads the pipe-delimited file back and must
 * report one key holding all three. The file is deleted first so earlier runs leave nothing
 * behind.
 */
package com.velronia.commons.fileutils;

import com.velronia.commons.exception.InvalidInputException;

import java.io.File;

import junit.framework.TestCase;

public class SingleLineFileRecordsTest extends TestCase {


	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	private File getTestFile() {
		return new File( "TestData", "SingleLine.dat");
	}

	private SingleLineFileRecords createTestObj() {
		return new SingleLineFileRecords() {

			protected String getDelimiter() {
				return "|";
			}

			protected File getDataFile() {
				return getTestFile();
			}
		};
	}
	
	public void testAddRecord() {
		
		getTestFile().delete();
		
		String hindi = "\u0928\u092e\u0938\u094d\u0924\u0947";	// english: hello
		
		SingleLineFileRecords recs = createTestObj();
		try {
			recs.addRecord( "one", "theOne" );
			recs.addRecord( "one", "theTwo" );		// should add another record to this key
			recs.addRecord( "one", hindi );		// should add another record to this key
		} catch ( InvalidInputException e ) {
			fail( e.getMessage() );
		}
		
		recs.saveData();
		
		// The constructor calls readData, so this object is filled only from what saveData wrote.
		recs = createTestObj();		// read the data one more time
		assertEquals( 1, recs.getKeyCount() );
		assertEquals( 3, recs.getValuesFor( "one").size());
		
		// Holds because saveData writes and readData reads the file as UTF-8.
		assertTrue( recs.getValuesFor( "one").contains( hindi ));
	}
	
}
