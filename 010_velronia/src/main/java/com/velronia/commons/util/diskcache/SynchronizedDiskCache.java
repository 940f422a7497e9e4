/*
 * Makes containsKey, get, remove and put synchronized on the instance, so they do not overlap with
 * each other or with the inherited synchronized clear and close. All other inherited methods stay
 * unsynchronized.
 */
package com.velronia.commons.util.diskcache;

import java.io.File;
import java.io.IOException;

public class SynchronizedDiskCache<K, V> extends DiskCache<K, V>{

    /**
     * @see DiskCache#DiskCache(File)
     */
    public SynchronizedDiskCache(File baseDirectory) {
        super(baseDirectory);
    }

    public synchronized boolean containsKey(K key) throws IOException {
        return super.containsKey(key);
    }

    public synchronized V get(K key) throws IOException {
        return super.get(key);
    }

    public synchronized V remove(K key) throws IOException {
        return super.remove(key);
    }

    public synchronized V put(K key, V value) throws IOException {
        return super.put(key, value);
    }

}
