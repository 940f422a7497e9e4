/*
 * Uses FileBackedMap's slot storage as a keyed queue. put always appends a new slot to the key's
 * chain, so one key can hold several values in insertion order. get positions on the first value
 * for a key and peek moves to the next value with the same key. peekKey and peekValue read the
 * current slot, and poll removes that slot while keeping the position on the next equal key.
 */
package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

public class FileBackedQueue<K,V> extends FileBackedMap<K,V> {
   
   public FileBackedQueue( File baseDir ) {
      super(baseDir);
   }
   
   @Override
   public V get(K key) throws IOException
   { return super.lookup(key, false); }
   
   @Override
   public V remove(K key) throws IOException
   { super.removeEntry(key, false); return null; }
   
   @Override
   public V put(K key, V value) throws IOException
   { super.putEntry(key, value, false); return null; }
   
   /**
    * The null argument is ignored, because lookup with useCurrent uses currentKey. This moves the
    * position forward and clears it when no later equal key exists.
    */
   public V peek() throws IOException
   { return super.lookup(null, true); }
   
   // Reads the value at the current position, or null if there is none
   public V peekValue() throws IOException {
      if (currentPath == null)
      { return null; }
      return (V)readValue(new File(valueDir, currentPath));
   }
   
   // Reads the key at the current position, or null if there is none
   public K peekKey() throws IOException {
      if (currentPath == null)
      { return null; }
      return (K)readValue(new File(keyDir, currentPath));
   }
   
   /**
    * Removes the entry at the current position in the queue
    */
   public V poll() throws IOException
   {
      // Deletes the current slot and shifts the rest of the chain down one place. The first later
      // entry equal to currentKey becomes the new position, at its shifted slot. Example: with
      // slots 0abc=K (current), 1abc=J, 2abc=K, after poll J is in 0abc and currentPath is 1abc,
      // where K now sits.
      File nextFile;
      File partialValue;
      String start;
      Object val;
      if (currentPath == null)
      { return null; }
      start = currentPath;
      // Clearing the position first means a missing file, or no later equal key, leaves no
      // position set.
      currentPath = null;
      if (!(nextFile = new File(keyDir, start)).exists())
      { return null; }
      partialValue = new File(valueDir, start);
      val = readValue(partialValue);
      nextFile.delete();
      partialValue.delete();
      for (;;) {
         start = shiftName(start, 1);
         File nextKey = new File(keyDir, start);
         if (!nextKey.exists())
         { return (V)val; }
         if (currentPath == null) {
            if (readValue(nextKey).equals(currentKey))
            { currentPath = shiftName(start, -1); }
         }
         nextKey.renameTo(new File(keyDir, shiftName(start, -1)));
         (new File(valueDir, start)).renameTo(new File(valueDir, shiftName(start, -1)));
      }
   }
}
