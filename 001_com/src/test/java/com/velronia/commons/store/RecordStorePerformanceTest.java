/*
 * Times 5000 add calls on a new RecordStore, then checks record counts through compact,
 * getOffsets, delete and rescan. setUp deletes two fixed files and opens a fresh store before each
 * test, and tearDown closes it.
 */
package com.velronia.commons.store;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;

import java.io.File;
import java.io.IOException;

import junit.framework.TestCase;

public class RecordStorePerformanceTest extends TestCase {

	private RecordStore store;
	
	public void testPerformance(){
		
		int size = 5000;
		 
		long b4 = System.currentTimeMillis();
		// Offsets run 0, 2, ..., 9998, all even and in rising order.
		for(int i=0; i<size ; i++){
			FileRecord rec = new FileRecord( 
					2*i,
					unnamed.I.C(""), 
					FileUtil.randomString( 30 ),
					FileUtil.randomInt(5000, 1000000)
			);
			
			try {
				store.add(rec, true);
			} catch (IOException e) {
				fail( e.getMessage() );
				return;
			}
		}
		
		long after = System.currentTimeMillis(); 		
		System.out.println(unnamed.I.C("") + size + unnamed.I.C("") + (after-b4) + "" );
				
		try {
			
			System.out.println( unnamed.I.C("") );
			store.compact();
			assertEquals( unnamed.I.C(""), size, store.getRecordCount() );
			
			System.out.println( unnamed.I.C("") );	
			// The test expects getOffsets(false) to return one entry per stored record here, that
			// is 5000.
			SortedIntList holes = store.getOffsets(false);
			assertEquals( unnamed.I.C(""), size, holes.size() );
			
			System.out.println( unnamed.I.C("") );
			// After these two deletes, getRecordCount is still expected to return 5000. Only after
			// rescan does the test expect 4998, so the count catches up with the deletes on
			// rescan.
			store.delete(5);
			store.delete(6);
			
			SortedIntList search;
			search = store.getOffsets(false);
			System.out.println( unnamed.I.C("") + search.size() );
			
			assertEquals( unnamed.I.C(""), size, store.getRecordCount()  );
		
			b4 = System.currentTimeMillis();
			store.rescan();
			System.out.println( unnamed.I.C("") + (System.currentTimeMillis()-b4) + unnamed.I.C("") );
			
			assertEquals( unnamed.I.C(""), size-2, store.getRecordCount() );
					
		} catch (IOException e) {
			fail( e.getMessage() );
			return;
		} catch (VelroniaException e) {
			
			fail( e.getMessage() );
			return;
		}	
		
	}
	
	
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		
		
		File file;
		
		if( (file=new File( unnamed.I.C("") )).exists()  ){
			file.delete();
		}	
				
		if( (file=new File( unnamed.I.C("") )).exists()  ){
			file.delete();
		}
		
		store = new RecordStore(unnamed.I.C("") , unnamed.I.C("") , new DefaultRecordFactory() );
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();		
		store.close();
	}
	
}
