/*
 * Synchronizes get, containsKey, remove and put on the map instance, so they exclude each other
 * and the already synchronized destroy and compact. keys, elements, size and isEmpty are not
 * wrapped.
 */
package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

public class SynchronizedFileBackedMap<K,V> extends FileBackedMap<K,V> {
   
   public SynchronizedFileBackedMap( File baseDir ) {
      super(baseDir);
   }
   
   public synchronized V get(K key) throws IOException
   { return super.get(key); }
   
   /**
    * The inherited containsKey calls get, which re-enters the same monitor.
    */
   public synchronized boolean containsKey(K key) throws IOException
   { return super.containsKey(key); }
   
   public synchronized V remove(K key) throws IOException
   { return super.remove(key); }
   
   public synchronized V put(K key, V value) throws IOException
   { return super.put(key, value); }
}
