/*
 * Synchronizes get, remove, put, peek and poll on the queue instance, so the shared position in
 * currentPath and currentKey changes under a single lock. peekKey and peekValue are not wrapped
 * and read that position without holding the lock.
 */
package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

public class SynchronizedFileBackedQueue<K,V> extends FileBackedQueue<K,V> {
   
   public SynchronizedFileBackedQueue( File baseDir ) {
      super(baseDir);
   }
   
   public synchronized V get(K key) throws IOException
   { return super.get(key); }
   
   public synchronized V remove(K key) throws IOException
   { return super.remove(key); }
   
   public synchronized V put(K key, V value) throws IOException
   { return super.put(key, value); }
   
   public synchronized V peek() throws IOException
   { return super.peek(); }
   
   public synchronized V poll() throws IOException
   { return super.poll(); }
}
