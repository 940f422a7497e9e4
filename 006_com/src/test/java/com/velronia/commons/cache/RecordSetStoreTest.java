package com.velronia.commons.cache;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.fileio.FileOperator;

import java.io.File;
import java.util.Iterator;

import junit.framework.TestCase;

public class RecordSetStoreTest extends TestCase {

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testMerge() {
		String two   = unnamed.I.d(""); 
		String three = unnamed.I.d(""); 

		
		try {
			RecordSetStore s1  = new RecordSetStore(two, null, false, false);
			RecordSetStore s2 = new RecordSetStore(three, null, false, false);
			assertEquals(1, s1.size());
			assertEquals(2, s2.size());
			
			assertEquals(2, s1.getValues(unnamed.I.d("")).size()); 
			assertEquals(0, s1.getValues(unnamed.I.d("")).size()); 
			
			s1.mergeFrom(s2);
			assertEquals(2, s1.size());
			
			assertEquals(3, s1.getValues(unnamed.I.d("")).size()); 
			assertEquals(2, s1.getValues(unnamed.I.d("")).size()); 
			
		} catch (Throwable e) {
			fail(e.getMessage()); 
		}
	}
	
	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
	}

	/**
	 * Persistence Test
	 *  
	 * Loads a store from its file, saves it, reloads it and verifies the number of entries; 
	 * then copies the file to its backup and verifies the entries once more.
	 */
	public void testPersistence() {
		File file = new File(unnamed.I.d(""), unnamed.I.d("")); 
 		File backup = null; 
		
  		try {
			FileUtils.prepare(unnamed.I.d("")); 
			
  			// Load the store from the file and check that it has entries
  			int size; 
			RecordSetStore store = new RecordSetStore(file); 
			assertTrue((size = store.size()) > 0 ); 
			
			System.out.println(unnamed.I.d("") + size); 

			Iterator iter;
			FileUtils.prepare(unnamed.I.d(""));
			for(iter = store.getSortedValues(unnamed.I.d("")).iterator(); iter.hasNext(); ) {
				String domain = (String) iter.next(); 
				System.out.println(domain); 
			}
			
			store.save(); 
			System.out.println(unnamed.I.d("")); 

			System.setProperty(unnamed.I.d(""), unnamed.I.d("")); 
			store.save();   
			
			store = new RecordSetStore(file); 
			assertEquals(size, store.size());
			
			// Copy the file to its backup and reload
			backup = store.backupFile(file); 
			FileOperator.createChecker().copy(file, backup); 
			assertEquals(size, new RecordSetStore(file).size());
			
		} catch (InvalidInputException e) {
			fail(e.getMessage()); 
		}
	}
}
