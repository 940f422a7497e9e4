/*
 * Round-trips Integer values through PersistentMap's data file. Three entries are put and saved, a
 * second map is loaded from the same file, and its values are checked for type and text. A map
 * built with a null file is then checked for an absent entry. Any exception is printed and ends
 * the test early.
 */
package com.velronia.commons.util.collection;

import static unnamed.StringDecoder.decode;

import java.io.File;

import junit.framework.TestCase;

/**
 * <PRE>
 *
 * JUnit Test
 *
 * </PRE>
 */
public class PersistentMapTest extends TestCase {
   
   
   /**
    * Overrides the {@code setUp()} method.
    * @see junit.framework.TestCase#setUp()
    */
   protected void setUp() throws Exception {
      super.setUp();
   }
   
   /**
    * <PRE>
    *
    * Overrides the {@code tearDown()} method.
    *
    * @see junit.framework.TestCase#tearDown()
    *
    * </PRE>
    */
   protected void tearDown() throws Exception {
      super.tearDown();
   }
   
   public void testPersistentMap() {
      
      File file = new File(decode(""), decode(""));
      
      PersistentMap<String, Integer> map;
      PersistentMap<String, Integer> map2;
      
      try {
         
         // Deleting the file first means the first map starts empty, because the constructor loads
         // only a file that already exists.
         file.delete();
         
         map = new PersistentMap<String, Integer>( file, PersistentMap.VT_INTEGER );
         map.put(decode(""), new Integer(333));
         map.put(decode(""), new Integer(444));
         map.put(decode(""), new Integer(55555));
         map.saveToDisk();
         
         // VT_INTEGER makes loading parse each value back into an Integer instead of keeping it as
         // text.
         map2 = new PersistentMap<String, Integer>( file, PersistentMap.VT_INTEGER );
         
         if (!(map2.get(decode("")) instanceof Integer)) {
            fail(decode(""));
         }

         // Compares text forms, matching the digits that saveToDisk wrote for each value.
         assertEquals(map2.get(decode("")).toString(), decode(""));
         assertEquals(map2.get(decode("")).toString(), decode(""));
         assertEquals(map2.get(decode("")).toString(), decode(""));

         // With a null file, the constructor returns before storing the file or loading anything,
         // so the map is empty.
         map2 = new PersistentMap<String, Integer>(null, PersistentMap.VT_INTEGER);
         assertNull(map2.get(decode("")));

         
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }      
   }
   
   
}
