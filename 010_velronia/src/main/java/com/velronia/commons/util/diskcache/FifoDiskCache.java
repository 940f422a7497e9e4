package com.velronia.commons.util.diskcache;

import java.io.File;
import java.io.IOException;

public class FifoDiskCache<K, V> extends DiskCache<K, V>
{
    /**
     * @see DiskCache#DiskCache(File)
     */
    public FifoDiskCache(File baseDirectory)
    {
        super(baseDirectory);
    }

    /**
     * Removes the entry that was stored or found last and moves the entries
     * that follow it in the same bucket down by one.
     *
     * @throws IOException
     * @return The removed value, or null. Note that the key is not returned.
     */
    public V pollOldest() throws IOException
    {
        if (lastName == null)
            return null;
        String name = lastName;
        lastName = null;
        File keyF;
        // Entry no longer present
        if (!(keyF = new File(keyDir, name)).exists())
            return null;
        File valueFile = new File( valueDir, name);
        Object value = readValue(valueFile);
        keyF.delete();
        valueFile.delete();
        // Each following element is moved down by one.
        while ((keyF = new File(keyDir, name = offsetName(name, +1))).exists())
        {
            // Remember the first following entry that has the last key.
            if (lastName == null)
            {
                Object cKey = readValue(keyF);
                if (cKey.equals(lastKey))
                    lastName = offsetName(name, -1);
            }
            keyF.renameTo(new File(keyDir, offsetName(name, -1)));
            (new File(valueDir, name)).renameTo(new File(valueDir, offsetName(name, -1)));
        }
        // Simply return the value
        return (V) value;
    }

    /**
     * Returns the key of the entry that was stored or found last.
     *
     * @throws IOException
     */
    public K peekLatestKey() throws IOException
    {
        if (lastName == null)
            return null;
        return (K) readValue(new File(keyDir, lastName));
    }

    /**
     * Returns the value of the entry that was stored or found last.
     * Note that the method does not dequeue I.e. Does not remove the object from the
     * cache.
     */
    public V peekLatestValue() throws IOException {
        if (lastName == null)
            return null;
        return (V) readValue(new File(valueDir, lastName));
    }

    /**
     * Returns the next value stored under the key that was found last.
     *
     * @throws IOException
     * @return The next value, or null.
     */
    public V pollLatestValue() throws IOException {
        return fetch(null, true);
    }

    /**
     *  Returns the first value stored under the key.
     */
    public V get(K key) throws IOException {
        return super.fetch(key, false);
    }

    /**
     * Adds the entry without replacing existing entries for the same key.
     * Always returns null.
     */
    public V put(K key, V value) throws IOException {
        super.putEntry(key, value, false);
        return null;
    }

    /**
     * Removes every entry stored under the key. Always returns null.
     */
    public V remove(K key) throws IOException {
        super.removeEntry(key, false) ;
        return null;
    }


}
