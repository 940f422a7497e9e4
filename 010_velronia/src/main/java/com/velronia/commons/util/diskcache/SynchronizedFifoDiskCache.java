/*
 * Synchronizes get, put, remove and both poll methods on the instance. get, put and the poll
 * methods read or set the shared lastName and lastKey, and the lock keeps a second thread from
 * changing them mid-call.
 */
package com.velronia.commons.util.diskcache;

import java.io.File;
import java.io.IOException;

public class SynchronizedFifoDiskCache<K, V> extends FifoDiskCache<K, V> {

    /**
     * @see DiskCache#DiskCache(File)
     */
    public SynchronizedFifoDiskCache(File baseDirectory) {
        super(baseDirectory);
    }

    /**
     * @see FifoDiskCache#get(Object)
     */
    public synchronized V get(K key) throws IOException {
        return super.get(key);
    }

    /**
     * @see FifoDiskCache#pollLatestValue()
     */
    public synchronized V pollLatestValue() throws IOException {
        // The result depends on the entry left by the previous get or put, so a caller that needs
        // that pairing must hold the lock across both calls.
        return super.pollLatestValue();
    }

    /**
     * @see FifoDiskCache#pollOldest()
     */
    public synchronized V pollOldest() throws IOException {
        return super.pollOldest();
    }


    /**
     * @see FifoDiskCache#put(Object, Object)
     */
    public synchronized V put(K key, V value) throws IOException {
        return super.put(key, value);
    }

    /**
     * @see FifoDiskCache#remove(Object)
     */
    public synchronized V remove(K key) throws IOException {
        return super.remove(key);
    }
}
