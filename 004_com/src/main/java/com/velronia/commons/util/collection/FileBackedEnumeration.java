/*
 * Walks a FileBackedMap's key or value directory tree depth first and returns the deserialized
 * contents of each plain file it reaches. It keeps one directory listing and one cursor for each
 * depth. hasMoreElements peeks for the next file without moving past it, while nextElement finds
 * that same file, steps past it and reads it through the map. A listing or read error ends the
 * walk quietly with false or null.
 */
package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

class FileBackedEnumeration<E> implements Enumeration<E> {
   final FileBackedMap map;
   int mode;
   /**
    * listings[d] holds the listing of the directory being walked at depth d, and cursors[d] is the
    * index into it; NOT_FOUND means depth d has not been listed yet.
    */
   File[][] listings;
   int[] cursors;
   
   /**
    * Returns the next plain file under search_path, descending into subdirectories recursively.
    * When a level is exhausted its cursor is reset to NOT_FOUND, so the next subdirectory visited
    * at that depth is listed afresh. With peek set, the cursor of the returned file stays in place
    * so a later non-peek call returns the same file; cursors still move past exhausted
    * directories.
    */
   private File nextFile(File search_path, int depth, boolean peek) throws IOException {
      File[] list;
      File file, result;
      if (cursors[depth] == FileBackedMap.NOT_FOUND) {
         list = search_path.listFiles();
         listings[depth] = list;
         cursors[depth] = 0;
      }
      if (cursors[depth] == listings[depth].length) {
         cursors[depth] = FileBackedMap.NOT_FOUND;
         return null;
      }
      file = listings[depth][cursors[depth]];
      if (file.isDirectory()) {
         result = null;
         while(result == null) {
            result = nextFile(file, depth+1, peek);
            if (result == null) {
               cursors[depth]++;
               if (cursors[depth] == listings[depth].length) {
                  cursors[depth] = FileBackedMap.NOT_FOUND;
                  return null;
               }
               file = listings[depth][cursors[depth]];
            }
         }
         return result;
      } else {
         if (peek == false)
         { cursors[depth]++; }
         return file;
      }
   }
   
   FileBackedEnumeration(FileBackedMap map, int mode) {
      this.map = map;
      listings = new File[FileBackedMap.DEPTH][];
      cursors = new int[FileBackedMap.DEPTH];
      this.mode = mode;
      int i = 0;
      // Every depth starts out unlisted.
      while(i < FileBackedMap.DEPTH)
      { cursors[i++] = FileBackedMap.NOT_FOUND; }
      // init makes sure keyDir and valueDir exist and are set before any walk reads them.
      map.init();
   }
   
   public boolean hasMoreElements() {
      try {
         File next = nextFile((mode == FileBackedMap.MODE_KEYS ? map.keyDir : map.valueDir), 0, true);
         if (next == null)
         { return false; }
      } catch (IOException ex)
      { return false; }
      return true;
   }
   
   public E nextElement() {
      try {
         File next = nextFile((mode == FileBackedMap.MODE_KEYS ? map.keyDir : map.valueDir), 0, false);
         if (next == null)
         { return null; }
         return (E)map.readValue(next);
      } catch (IOException ex)
      { return null; }
   }
   
}
