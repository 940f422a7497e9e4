/*
 * Walks the key or value directory tree of a HashedFileMap depth first, returning each stored
 * file's deserialized object. One listing and one cursor are kept per directory level. A cursor of
 * -1 means that level must be listed again on its next visit. hasMoreElements peeks without
 * advancing past the file it finds, while nextElement consumes that file, so the two are meant to
 * alternate.
 */
package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

class HashedFileMapEnumerator<E> implements Enumeration<E> {
    
    final HashedFileMap map;
    
    // Collection of directory listings
    File[][] dirListings=new File[HashedFileMap.MAX_SPLIT_LEVELS][];
    
    // The position of the current file at each directory level
    int[] positions=new int[HashedFileMap.MAX_SPLIT_LEVELS];  
    
    // Either 0 for keys or 1 for values
    int mode=-1;
    
    HashedFileMapEnumerator(HashedFileMap map, int mode) {
        this.map=map;
        this.mode=mode;
        // Start every level at -1 so the first call lists each directory as it descends.
        for (int i=0;i<HashedFileMap.MAX_SPLIT_LEVELS; positions[i++] = -1);
        map.ensureInitialized();
    }
    
    @Override
    public boolean hasMoreElements() {
        try {
            // Passing rewind=true leaves the leaf cursor on the found file, so the following
            // nextElement returns that same file.
            File f=nextFile(mode==0?map.keyDir:map.valueDir, 0, true);
            if (f==null) return false;
            return true;
        }
        catch (IOException ioe) { }
        return false;
    }
    
    @Override
    public E nextElement() {
        try {
            File f=nextFile(mode==0?map.keyDir:map.valueDir, 0, false);
            if (f==null) return null;
            // The file's content is read back through the map's own deserialization, so an
            // unreadable file yields null here rather than an exception.
            return (E)map.readValue(f);
        }
        catch (IOException ioe) { }
        return null;
    }
    
    private File nextFile(File dir, int level, boolean rewind) throws IOException {
        if (positions[level]==-1) {
            dirListings[level]=dir.listFiles();
            positions[level]=0;
        }
        // A finished level resets to -1 and reports null, telling the caller one level up to move
        // to its next entry.
        if (positions[level]==dirListings[level].length) {
            positions[level]=-1;
            return null;
        }
        File f=dirListings[level][positions[level]];
        if (f.isDirectory()) {
            while (true) {
                f=nextFile(f, level+1, rewind);
                if (f==null) {
                    positions[level]++;
                    if (positions[level]==dirListings[level].length) {
                        positions[level]=-1;
                        return null;
                    }
                    f=dirListings[level][positions[level]];
                }
                else {
                    return f;
                }
            }
        }
        else {
            if (!rewind) positions[level]++;
            return f;
        }
    }
}
