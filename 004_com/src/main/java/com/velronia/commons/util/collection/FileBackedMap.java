/*
 * Stores serialized keys and values as files, one pair per slot, in parallel key and value
 * directory trees under a base directory. A key's hash chooses a path of nested bucket directories
 * and a numbered file name. Collisions are resolved by linear probing: the leading number of the
 * file name is incremented until a free or matching slot is found. Lookups, inserts and
 * replacements record the slot they touched in currentPath and currentKey, which subclasses use to
 * step through entries. Removal shifts later slots back one place, so probe chains never contain
 * gaps.
 */
package com.velronia.commons.util.collection;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

public class FileBackedMap<K,V> {
   private static final String EMPTY = "";
   static final int NOT_FOUND = -1;
   /**
    * DEPTH sets the size of the enumeration's per-level arrays and bounds the bucket prefixes
    * checked by prepareBucket.
    */
   static final int DEPTH = 4;
   private static final int HASH_MODULUS = 1000000001;
   private static final DecimalFormat hashFormat = new DecimalFormat(decode(""));
   protected File baseDir;
   protected File keyDir, valueDir;
   /**
    * currentKey and currentPath name the slot of the last successful lookup, insert or
    * replacement; a missed lookup clears both.
    */
   protected K currentKey;
   protected String currentPath;
   private boolean initialized;
   
   private static final int MODE_CLEAN = 0;
   private static final int MODE_DELETE = 1;
   private static final int MODE_COUNT = 2;
   
   static final int MODE_KEYS = 0;
   static final int MODE_VALUES = 1;
   private static final String KEY_DIR = "Key";
   
   /**
    * Test harness.
    */
   public static void main(String[] argv) {
      // Test harness: stores each entry of a directory listing under its absolute path, reads each
      // one back and compares it, reports the result, waits on a prompt, then deletes the whole
      // store.
      FileBackedMap<String,File> g = new FileBackedMap<String,File>(new File(decode("")));
      File[] files = (new File(decode(""))).listFiles();
      int i;
      boolean passed = true;
      try {
         for (i = 0; i < files.length; i++)
         { g.put(files[i].getAbsolutePath(), files[i]); }
         for (i = 0; i < files.length; i++) {
            File result = g.get(files[i].getAbsolutePath());
            if (!result.equals(files[i])) {
               System.out.println(decode(""));
               passed = false;
            }
         }
         if (passed == true)
         { System.out.println(decode("")); }
      } catch (IOException ex) { ex.printStackTrace(); }
      TGlob.prompt( decode(""), "" );
      g.destroy();
   }
   
   public FileBackedMap(File dir) {
      baseDir = dir;
      initialized = false;
      init();
   }
   
   /**
    * Calling this again does nothing. baseDir must be created before keyDir and valueDir, because
    * ensureDir uses mkdir, which makes only the last directory level. Existing directories are
    * reused along with whatever entries they already hold.
    */
   protected void init() {
      if (initialized == true)
      { return; }
      ensureDir(baseDir);
      keyDir = new File(baseDir, KEY_DIR);
      ensureDir(keyDir);
      valueDir = new File(baseDir, EMPTY);
      ensureDir(valueDir);
      initialized = true;
   }
   
   /**
    * Deletes every file and directory in both trees and then the base directory. Later calls to
    * get, put or remove run init again and recreate empty directories.
    */
   public synchronized void destroy() {
      if (initialized == false)
      { return; }
      processFiles(keyDir, MODE_DELETE);
      processFiles(valueDir, MODE_DELETE);
      baseDir.delete();
      initialized = false;
   }
   
   /**
    * MODE_CLEAN deletes every stored file but leaves the bucket directories in place.
    */
   public synchronized void compact() {
      if (initialized == false)
      { return; }
      processFiles(keyDir, MODE_CLEAN);
      processFiles(valueDir, MODE_CLEAN);
   }
   
   /**
    * Returns true when path already existed and false when a mkdir was attempted.
    */
   private static boolean ensureDir(File path) {
      if (!path.exists()) {
         path.mkdir();
         return false;
      } else
      { return true; }
   }
   
   /**
    * Walks base recursively. MODE_COUNT returns the number of plain files, MODE_CLEAN deletes
    * plain files, and MODE_DELETE also deletes each directory after its contents. Only MODE_COUNT
    * returns a nonzero count.
    */
   private int processFiles(File base, int mode) {
      File[] list;
      int i, size;
      int count = 0;
      list = base.listFiles();
      for (i = 0, size = list.length; i < size; i++) {
         File current = list[i];
         if (current.isDirectory())
         { count += processFiles(current, mode); }
         else {
            if (mode == MODE_COUNT)
            { count++; }
            else
            { current.delete(); }
         }
      }
      if (mode == MODE_DELETE)
      { base.delete(); }
      return count;
   }
   
   /**
    * Checks the prefixes of path that are 2, 5 and 8 characters long under keyDir (i runs 2, 5, 8
    * while it stays below DEPTH*3-1 = 11). With create false, it returns true at the first missing
    * prefix, meaning no entry with this hash exists. With create true, it makes each missing level
    * in both trees and returns false.
    */
   private boolean prepareBucket(String path, boolean create) {
      int i;
      File partial;
      File partialKey;
      String directory;
      for (i = 2; i < DEPTH * 3 - 1; i += 3) {
         directory = path.substring(0, i);
         partial = new File(keyDir, directory);
         if (!partial.exists()) {
            if (create == false)
            { return true; }
            partial.mkdir();
            partialKey = new File(valueDir, directory);
            partialKey.mkdir();
         }
      }
      return false;
   }
   
   public Enumeration<K> keys() {
      return new FileBackedEnumeration<K>(this, MODE_KEYS);
   }
   
   /**
    * Adds dir to the number formed by the last path segment minus its final three characters. For
    * example, ".../0123" with dir 1 becomes ".../1123", and dir -1 turns it back into ".../0123".
    */
   protected String shiftName(String path, int dir) {
      int separatorIndex = path.lastIndexOf(File.separatorChar);
      int start = separatorIndex + 1;
      int end = path.length();
      int num = Integer.parseInt(path.substring(start, end - 3));
      num += dir;
      return path.substring(0, start) + num + path.substring(end-3);
   }
   
   public boolean isEmpty() {
      if (initialized == false)
      { return true; }
      // Stops at the first key file it finds instead of walking the whole tree.
      if (keys().hasMoreElements())
      { return false; }
      return true;
   }
   
   public int size() {
      if (initialized == false)
      { return 0; }
      // There is one key file per stored entry.
      return processFiles(keyDir, MODE_COUNT);
   }
   
   public Enumeration<V> elements() {
      return new FileBackedEnumeration<V>(this, MODE_VALUES);
   }
   
   public boolean containsKey(K key) throws IOException {
      // Stored values are never null, because putEntry rejects null, so a null result means the
      // key is absent.
      if (get(key) == null)
      { return false; }
      else
      { return true; }
   }
   
   public V get(K key) throws IOException {
      return lookup(key, false);
   }
   /**
    * With useCurrent false, probing starts at the key's hash slot. With useCurrent true, the key
    * argument is ignored and the search resumes at the slot after currentPath, looking for the
    * next entry equal to currentKey. The first empty slot ends the probe, since chains have no
    * gaps.
    */
   protected V lookup(K key, boolean useCurrent) throws IOException {
      init();
      File file;
      String path;
      V value = null;
      if (useCurrent == false) {
         path = hashPath(key);
         if (prepareBucket(path, false) == true)
         { return null; }
      } else {
         if (currentPath == null)
         { return null; }
         path = shiftName(currentPath, 1);
         key = currentKey;
      }
      for (;;) {
         file = new File(keyDir, path);
         if (!file.exists()) {
            currentPath = null;
            currentKey = null;
            return null;
         }
         // Keys are deserialized and compared with equals, so colliding keys in the same chain are
         // skipped.
         if (key.equals(readValue(file))) {
            currentPath = path;
            currentKey = key;
            return (V)readValue(new File(valueDir, path));
         }
         path = shiftName(path, 1);
      }
   }
   
   public V put(K key, V value) throws IOException {
      return putEntry(key, value, true);
   }
   /**
    * With replace true, an existing equal key has its value overwritten and the old value is
    * returned. With replace false, each call appends a new slot at the end of the chain, so equal
    * keys can appear several times in insertion order.
    */
   protected V putEntry(K key, V value, boolean replace) throws IOException {
      init();
      File file;
      File partialValue;
      V old = null;
      if (value == null)
      { throw new NullPointerException(); }
      String path = hashPath(key);
      // The bucket directories must exist in both trees before a slot file can be written.
      prepareBucket(path, true);
      for (;;) {
         file = new File(keyDir, path);
         if (!file.exists())
         { break; }
         if (replace == true) {
            if (key.equals(readValue(file))) {
               partialValue = new File(valueDir, path);
               old = (V)readValue(partialValue);
               writeValue(partialValue, value);
               currentPath = path;
               currentKey = key;
               return old;
            }
         }
         path = shiftName(path, 1);
      }
      // The value file uses the same relative path as the key file.
      writeValue(file, key);
      writeValue(new File(valueDir, path), value);
      currentPath = path;
      currentKey = key;
      return null;
   }
   
/*
remove(K key) takes a collision-resistant approach, in that entries in
the "hole" left by the deleted entry are progressively shifted via
renaming.
 */
   
   public V remove(K key) throws IOException {
      return removeEntry(key, true);
   }
   
   /**
    * Finds a slot whose key equals key, deletes its two files and renames every later slot one
    * number lower. With stop true, that value is returned. With stop false, scanning resumes at
    * the same path, which now holds the shifted entry, and the method returns null at the end of
    * the chain. Example: slots 0abc=A, 1abc=B, 2abc=A with key A: after the first removal B sits
    * in 0abc and A in 1abc, and the rescan then removes 1abc as well.
    */
   protected V removeEntry(K key, boolean stop) throws IOException {
      init();
      String path = hashPath(key);
      if (prepareBucket(path, false) == true)
      { return null; }
      File key_file;
      File value_file;
      FileBackedMap me = this;
      V val = null;
      scan:
      while ((key_file = new File(keyDir, path)).exists()) {
         if (key.equals(me.readValue(key_file))) {
            value_file = new File(valueDir, path);
            val = (V)me.readValue(value_file);
            key_file.delete();
            value_file.delete();
            String start = path;
            for (;;) {
               start = me.shiftName(start, 1);
               File nextFile = new File(keyDir, start);
               if (!nextFile.exists()) {
                  if (stop == true)
                  { return val; }
                  else
                  { continue scan; }
               }
               nextFile.renameTo(new File(keyDir,
                  me.shiftName(start, -1)
               ));
               (new File(valueDir, start)).renameTo(new File(valueDir,
                  me.shiftName(start, -1)
               ));
            }
         }
         path = me.shiftName(path, 1);
      }
      return null;
   }
   
   /**
    * Clearing the sign bit and reducing modulo 1,000,000,001 gives a value from 0 to
    * 1,000,000,000; for example, hashCode -1 becomes 2147483647 and then 147483645. The formatted
    * text is cut by character position into three directory names (from index 7 on, then 5-7, then
    * 3-5) and a file name made of the probe number 0 followed by the first three characters.
    */
   protected String hashPath(K key) {
      int hashValue = key.hashCode();
      hashValue &= 0x7FFFFFFF;
      hashValue %= HASH_MODULUS;
      K rep = (K)(hashFormat.format(hashValue));
      StringBuffer path = new StringBuffer(13);
      path.append(((String)rep).substring(7)).append(File.separator);
      path.append(((String)rep).substring(5, 7)).append(File.separator);
      path.append(((String)rep).substring(3, 5)).append(File.separator);
      path.append(0);
      path.append(((String)rep).substring(0, 3));
      return path.toString();
   }
   
   /**
    * Reads one Java-serialized object. A ClassNotFoundException is rethrown as an IOException, and
    * the stream is closed in either case.
    */
   protected Object readValue(File file) throws IOException {
      Object obj;
      ObjectInputStream ois;
      ois = new ObjectInputStream(new FileInputStream(file));
      obj = null;
      try
      { obj = (Object)ois.readObject(); }
      catch (ClassNotFoundException ex) {
         throw new IOException(decode(""));
      } finally
      { ois.close(); }
      return obj;
   }
   
   protected void writeValue(File file, Object object) throws IOException {
      
      // Replaces the file's contents with a single serialized object.
      ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
      oos.writeObject(object);
      oos.close();
   }
   
}
