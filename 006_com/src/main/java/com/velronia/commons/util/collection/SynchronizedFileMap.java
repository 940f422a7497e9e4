package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

/**
 * Locks containsKey, get, put and remove on the map instance, the same monitor the inherited close
 * and clear already hold. size, isEmpty, keys and elements are not overridden and run without that
 * lock.
 */
public class SynchronizedFileMap<K,V> extends HashedFileMap<K,V> {
    public SynchronizedFileMap(File baseDir) {
        super(baseDir);
    }
    
    @Override
    public synchronized boolean containsKey(K key) throws IOException {
        return super.containsKey(key);
    }

    @Override
    public synchronized V get(K key) throws IOException {
        return (V)super.get(key);
    }
    
    @Override
    public synchronized V put(K key, V value) throws IOException {
        return super.put(key, value);
    }

    @Override
    public synchronized V remove(K key) throws IOException {
        return super.remove(key);
    }    
 
}
