package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

/**
 * This class extends {@link com.velronia.commons.util.collection.HashedFileMap 
 * HashedFileMap} to keep entries in files.
 * <p>
 * Each entry is stored in two files - one for the key and the other for its
 * value - which share the same file name in the key and value directories.
 * 
 * @see com.velronia.commons.util.collection.HashedFileMap HashedFileMap
 * 
 */
public class FileBackedQueue<K,V> extends HashedFileMap<K, V> {

	/**
	 * @see HashedFileMap
	 */	
	public FileBackedQueue(File deployDir){
		super(deployDir);
	}

        /**
        * Removes the entry stored under the key.
        *
        * @return always <i>null</i>
        */
        @Override
	public V remove(K key) throws IOException{
		super.removeEntry(key, false);
		return null;
	}


        /**
         * Removes the oldest entry.
         *
         * @return previously stored value else <i>null</i>
         * @throws IOException
         */
    public V removeOldest() throws IOException {
        return super.fetch(null, true);
    }
    
    /**
     * Deletes the entry stored under the current last file name and shifts
     * every following entry down by one file name.
     * @return the value of the deleted entry, <i>null</i> if there was none
     */
    public V compactFiles() throws IOException {
        if (lastFileName == null) return null;
        String currFileName= lastFileName;
        lastFileName= null;
        File currKeyFile= new File(keyDir, currFileName);
        if (!currKeyFile.exists()) return null;
        File currValueFile= new File(valueDir, currFileName);
        V v= (V) readValue(currValueFile);
        currKeyFile.delete();
        currValueFile.delete();

        // move each following entry one slot down
        while (true) {
            currFileName= nextFileName(currFileName, 1);
            currKeyFile= new File(keyDir, currFileName);
            if (!currKeyFile.exists()) {
                break;
            }
            if ((lastFileName == null)){
                K k= (K) readValue(currKeyFile);
                if (k.equals(lastKey)){
                    lastFileName= nextFileName(currFileName, -1);
                }
            }
            currKeyFile.renameTo(new File(keyDir, nextFileName(currFileName, -1)));
            currValueFile= new File(valueDir, currFileName);
            currValueFile.renameTo(new File(valueDir, nextFileName(currFileName, -1)));
        }
        return v;
    }
        
        
        /**
         * @param key key of the entry to look up
         * @throws IOException
         */
        @Override
	public V get(K key) throws IOException{
		return super.fetch(key, false);
	}
        
        /**
         * Returns the value stored under the current last file name without
         * removing it.
         * 
         * @throws IOException
         */
        public V peekValue() throws IOException{
            if (lastFileName == null) return null;
            return (V) readValue(new File(valueDir, lastFileName));
        }
        
        /**
         * Returns the key stored under the current last file name without
         * removing it.
         * 
         * @throws IOException
         */
        public K peekKey() throws IOException{
            if (lastFileName == null) return null;
            return (K) readValue(new File(keyDir, lastFileName));
        }

        /**
        * Stores the value under the key.
        *
        * @return always <i>null</i>
        */
        @Override
	public V put(K key, V value) throws IOException{
		super.putEntry(key, value, false);
                return null;
	}
}
