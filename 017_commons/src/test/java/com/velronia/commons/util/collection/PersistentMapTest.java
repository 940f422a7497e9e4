/*
 * Puts three Integer entries into a PersistentMap and saves them, then builds a new map on the
 * same file to check that the values come back as Integer with the same numbers. Finally, a map
 * built with a null file must be empty. Any exception is caught and printed.
 */
package com.velronia.commons.util.collection;

import java.io.File;

import junit.framework.TestCase;

public class PersistentMapTest extends TestCase {

	protected void setUp() throws Exception {
		super.setUp();
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSaveToDisk() {
		File dataFile = new File( "TestData" , "savedMap.txt" );
		try {
			// Deleting the file first means the constructor finds no file to load, so the map
			// starts empty.
			dataFile.delete();
			PersistentMap<String,Integer> pm = new PersistentMap<String, Integer>( dataFile, PersistentMap.VT_INTEGER );
			pm.put( "one", 333 );
			pm.put( "two-three", 444 );
			pm.put( "This is a long key", 55555 );
			
			pm.saveToDisk();
			
			// Load again and see the data
			pm = new PersistentMap<String, Integer>( dataFile, PersistentMap.VT_INTEGER );
			Object obj = pm.get( "one" );
			if( obj instanceof Integer == false )
				fail( "Data type is NOT integer" );
			
			assertEquals( pm.get("one").toString(), "333" );
			assertEquals( pm.get("two-three").toString(), "444" );
			assertEquals( pm.get("This is a long key").toString(), "55555" );
			
			// A map without a data file must start empty
			pm = new PersistentMap<String, Integer>( null, PersistentMap.VT_INTEGER );
			assertNull(pm.get("one"));
		}
		catch( Exception e ) { e.printStackTrace(); }
	}
}
