/*
 * Checks that Integer values put into a PersistentMap and written by saveToDisk are read back,
 * with the same text, by a second map opened on the same file, and that a map built with a null
 * file returns null for a lookup.
 */
package com.velronia.commons.util.collection;

import java.io.File;

import junit.framework.TestCase;
import unnamed.StringDecoder;

public class PersistentMapTest extends TestCase {

	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	public void testPersistentMapRoundTrip(){
		
	File f= new File(StringDecoder.decode(""), 
			StringDecoder.decode(""));
	try {
			
		// Deleting any earlier file keeps entries from past runs out of the reload check.
		f.delete();
		PersistentMap pm= new PersistentMap(f, 1);
		
		pm.put(StringDecoder.decode(""), 333);
		pm.put(StringDecoder.decode(""), 444);
		pm.put(StringDecoder.decode(""), 55555);
		pm.saveToDisk();
		
		// A new instance shares no state with pm, so it can only see the values by loading them
		// from the file.
		PersistentMap pm2= new PersistentMap(f, 1); 
		
		if (!(pm2.get(StringDecoder.decode("")) instanceof Integer)){
			fail(StringDecoder.decode(""));
		}
		assertEquals(((Integer) pm2.get(StringDecoder.decode(""))).toString(), StringDecoder.decode(""));
		assertEquals(((Integer) pm2.get(StringDecoder.decode(""))).toString(), StringDecoder.decode(""));
		assertEquals(((Integer) pm2.get(StringDecoder.decode(""))).toString(), StringDecoder.decode(""));
		
		PersistentMap pm3= new PersistentMap(null, 1);
		assertNull(pm3.get(StringDecoder.decode("")));
		
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

}
