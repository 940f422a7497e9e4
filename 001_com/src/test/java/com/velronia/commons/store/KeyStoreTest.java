/*
 * Checks that MultiMapStore values survive save and reload. Values are added and saved, and then a
 * second anonymous store is built over the same file, whose constructor loads it.
 */
package com.velronia.commons.store;

import com.velronia.commons.exception.InvalidInputException;

import java.io.File;

import junit.framework.TestCase;

public class KeyStoreTest extends TestCase {

	private File getTestDirectory(){
		return new File( unnamed.I.C("") , unnamed.I.C("") );
	}
	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();	
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testAddAndQuery(){
		// The file is deleted first because the constructor loads any file that already exists,
		// and leftover entries would change the counts.
		getTestDirectory().delete();
		
		String value = unnamed.I.C("");
		MultiMapStore store = createStore();
		
		try {
			store.add2(unnamed.I.C("") , unnamed.I.C(""));
			store.add2(unnamed.I.C("") , unnamed.I.C(""));
			store.add2(unnamed.I.C("") , value);
		} catch (InvalidInputException e) {
			fail( e.getMessage() );
		}
		
		store.save();
		
		store = createStore();
		// The test expects one key holding three distinct values, so all three add2 calls share a
		// key.
		assertEquals( 1 , store.getSize() );
		
		assertEquals( 3 , store.getValues(unnamed.I.C("")).size() );
		assertTrue( store.getValues(unnamed.I.C("")).contains(value) );
	}

	private MultiMapStore createStore(){
		// The subclass only supplies the backing file and the separator, which both load and save
		// use.
		return new MultiMapStore(){

			@Override
			protected File getFile() {				
				return getTestDirectory();
			}

			@Override
			protected String getSeparator() {
				return "";			
			}			
		};
	}

}
