/*
 * Checks that RecordStore saves and reloads access records. When the store file is missing it adds
 * three records and saves them. It then loads every record into a list, expects exactly three, and
 * compares the first record's four values with expected strings.
 */
package com.velronia.sradef.util;

import java.util.ArrayList;
import java.util.List;

import com.velronia.embedded.AccessRecord;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import unnamed.StringDecoder;

public class RecordListTest {

	@After
	public void tearDown() throws Exception {
	
	}

	@Before
	public void setUp() throws Exception {
	
	}

	@Test
	public void testRecordList() {
		// records must exist in order for more tests
		if (!RecordStore.getStoreFile().exists()) {
			RecordStore.getInstance().addRecord( StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode("") );
			RecordStore.getInstance().addRecord(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode("") );
			RecordStore.getInstance().addRecord(StringDecoder.decode(""), StringDecoder.decode(""), "", StringDecoder.decode("") );
			RecordStore.getInstance().save();
		}
		List<AccessRecord> al;
		al = new ArrayList<AccessRecord>();
		RecordStore.getInstance().loadRecords(al );
		// This passes only if an existing store file also holds exactly three records, since
		// records are added only when the file is absent.
		Assert.assertEquals( 3, al.size() );
		// Relies on loadRecords returning records in the order they were added, so index 0 is the
		// first addRecord call.
		AccessRecord rec = al.get( 0 );
		Assert.assertEquals( StringDecoder.decode(""), rec.getFirstValue() );
		Assert.assertEquals( StringDecoder.decode(""), rec.getSecondValue() );
		Assert.assertEquals( "", rec.getThirdValue() );
		Assert.assertEquals( StringDecoder.decode(""), rec.getFourthValue() );
	}

}
