/*
 * Exercises RecordStore with bulk inserts, removal and compaction. setUp deletes two files and
 * creates a fresh store for each test, and tearDown closes it. The test adds 5000 FileRecords and
 * flushes. It checks that size and index size are both 5000, removes two entries and checks size
 * again, then compacts and expects 4998.
 */
package com.velronia.commons.filetransaction;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

import unnamed.StringDecoder;

public class RecordStoreTest extends TestCase {

	private RecordStore rs;
	
	public void testBulkInsertAndCount(){
		int max = 5000;
		long time = System.currentTimeMillis();
		int i=0;
		while (i < max){
			// First constructor arguments are i*2, which runs 0, 2, …, 9998.
			FileRecord fr = new FileRecord(i*2, StringDecoder.decode(""), FileUtils.randomString(30), FileUtils.randomInt(5000, 1000000));
			try {
				rs.add(fr, true);
			} catch (IOException e1) {
				fail(e1.getMessage());
				return;
			}
			i++;
		}
		System.out.println(new StringBuilder(StringDecoder.decode("")).append(max).append(StringDecoder.decode("")).append(System.currentTimeMillis() - time).append("").toString());
		
		try {
			System.out.println(StringDecoder.decode(""));
			// The counts are checked only after flush.
			rs.flush();
			assertEquals(StringDecoder.decode(""), max, rs.size());			
			System.out.println(StringDecoder.decode(""));
			SortedIntList index = rs.getIndex(false);
			assertEquals(StringDecoder.decode(""), max, index.size());
			System.out.println(StringDecoder.decode(""));

			rs.remove(5);
			rs.remove(6);
			index = rs.getIndex(false);
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(index.size()).toString());
			// The test expects size() to stay at max after the two remove calls. Only compact is
			// expected to reduce it, by those two.
			assertEquals(StringDecoder.decode(""), max, rs.size());
		
			time = System.currentTimeMillis();
			rs.compact();
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(System.currentTimeMillis() - time).append(StringDecoder.decode("")).toString());
			
			assertEquals(StringDecoder.decode(""), max-2, rs.size());
		} catch (IOException e) {
			fail(e.getMessage());
		} catch (VelroniaException e) {
			fail(e.getMessage());
		}
	}
	
	@Override
	protected void setUp() throws Exception {
	    super.setUp();
		File f = new File(StringDecoder.decode(""));
		if (f.exists()){
			f.delete();
		}
		f = new File(StringDecoder.decode(""));
		if (f.exists()){
			f.delete();
		}

		rs = new RecordStore(StringDecoder.decode(""), StringDecoder.decode(""), new DefaultRecordFactory());
    }

	@Override
	protected void tearDown() throws Exception {
	    super.tearDown();
	    rs.close();
    }
}
