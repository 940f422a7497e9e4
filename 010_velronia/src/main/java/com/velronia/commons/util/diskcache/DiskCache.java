package com.velronia.commons.util.diskcache;

import com.velronia.commons.util.FileUtil;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

public class DiskCache<K, V>
{

    protected File baseDir;
    protected File keyDir;
    protected File valueDir;
    private boolean initialized;
    private static final String EMPTY = "";
    private static final DecimalFormat keyFormat = new DecimalFormat(StringDecoder.decode(""));
    private static final String KEY_DIR_NAME = "Key";
    private static final int HASH_RANGE = 1000000001;

    static final int MODE_KEYS = 0;
    static final int MODE_VALUES = 1;
    private static final int MODE_COUNT = 2;
    private static final int MODE_CLEAR = 0;
    private static final int MODE_DELETE = 1;
    static final int MAX_LEVELS = 4;
    static final int NONE = -1;

    protected K lastKey;
    /** Path of the entry that was stored or found last. Used by FifoDiskCache. */
    protected String lastName;

    /**
     * Default constructor. The directory specified by <B>baseDirectory</B>
     * is created if it does not exist.
     *
     * @param baseDirectory Base directory for caching the files.
     */
    public DiskCache(File baseDirectory)
    {
        this.baseDir = baseDirectory;
        initialized = false;
        init();
    }

    /**
     * Removes all the data from the disk cache, clears the cache.
     *
     */
    public synchronized void clear()
    {
        if (!initialized)
            return;
        //Get all the file and call remove on them.
        purge(keyDir, MODE_CLEAR);
        purge(valueDir, MODE_CLEAR);

    }

    /**
     * Gets the value identified by <tt>key</tt> from the cache. <tt>null</tt>
     * is returned if the entry is not in the cache.
     *
     * @see DiskCache#containsKey
     * @param key the Key identifying the value in the cache. Cannot be null.
     * @return the cached value, or <tt>null</tt>.
     * @throws NullPointerException if the key is <tt>null</tt>.
     */
    public V get(K key) throws IOException
    {
        return fetch(key, false);
    }

    /**
     * Method to check whether an entry for the <tt>key</tt> is in the cache.
     *
     * @param key Key for the entry in the cache
     * @return true if an entry for <tt>key</tt> is in the Cache, false otherwise
     * @throws NullPointerException if the key is <tt>null</tt>.
     */
    public boolean containsKey(K key) throws IOException
    {
        return get(key) != null;
    }

    /**
     * Return true if the Cache is empty.
     */
    public boolean isEmpty()
    {
        if (!initialized)
            return true;
        return !keys().hasMoreElements();
    }

    /**
     *
     * @return the number of elements in cache.
     */
    public int size()
    {
        if (!initialized)
            return 0;
        return purge(keyDir, MODE_COUNT);
    }

    /**
     * Associates <tt>value</tt> to the key <tt>k</tt>. If the <tt>key</tt> is
     * already present in the cache, then it updates the value for the key.
     *
     * @param key Key to the associated value
     * @param value Value that is to be cached
     * @return old value for the key. If no previous value is associated with
     * the key, then <tt>null</tt> is returned
     * @throws NullPointerException if the value is null
     */
    public V put(K key, V value) throws IOException
    {
        return putEntry(key, value, true);
    }

    /**
     * Removes the value associated with the key in the cache.
     *
     * @param key Key with which the value in the cache is identified
     * @return the removed value, or <tt>null</tt>
     * @throws NullPointerException if the key is null
     */
    public V remove(K key) throws IOException
    {
        return removeEntry(key, true);
    }

    /**
     * Returns an enumeration of the values in this cache.
     *
     * @see DiskCacheEnumerator
     * @see DiskCache#keys()
     * @return an enumeration of the values in this cache.
     */
    public Enumeration<V> values() {
        return new DiskCacheEnumerator<V>(this, MODE_VALUES);
    }

    /**
     * Returns an enumeration of the keys in this cache.
     *
     */
    public Enumeration<K> keys() {
        return new DiskCacheEnumerator<K>(this, MODE_KEYS);
    }

    public synchronized void close()
    {
        if (!initialized)
            return;
        //Get all the file and call remove on them.
        purge(keyDir, MODE_DELETE);
        purge(valueDir, MODE_DELETE);
        baseDir.delete();

        initialized = false;
    }

    // --------------------------- Non-Public Methods ---------------------------

    /**
     *
     * Looks up the value for <tt>key</tt>, or, if <tt>forLast</tt> is set, the next
     * entry after the one found last that has the same key.
     */
    protected V fetch(K key, boolean forLast) throws IOException
    {
        init();
        String name;
        if (!forLast)
        {
            name = toPath(key);
            if (ensureBuckets(name, false))
                return null;
        }
        else
        {
            if (lastName == null)
                return null;
            name = offsetName(lastName, +1);
            key = lastKey;
        }
        while (true)
        {
            File keyF;
            if (!(keyF = new File(keyDir, name)).exists())
            {
                lastKey = null;
                lastName = null;
                return null;
            }
            Object obj = readValue(keyF);
            if (key.equals(obj))
            {
                lastName = name;
                lastKey = key;
                return (V) readValue(new File(valueDir, name));
            }
            name = offsetName(name, +1);
        }
    }

    protected V putEntry(K key, V value, boolean expectUnique) throws IOException
    {
        init();
        if (value == null)
            throw new NullPointerException();
        String name = toPath(key);
        Object old = null;
        ensureBuckets(name, true);
        File keyF;
        while ((keyF = new File(keyDir, name)).exists()) {
            if (expectUnique && key.equals(readValue(keyF)))
            {
                // Found the value.
                File valueFile = new File(valueDir, name);
                old = readValue(valueFile);
                // Replace old value with new.
                writeValue(valueFile, value);
                lastName = name;
                lastKey = key;
                return (V) old;
            }
            name = offsetName(name, +1);
        }
        writeValue(keyF, key);
        File valueFile = new File(valueDir, name);
        writeValue(valueFile, value);
        lastKey = key;
        lastName = name;
        return null;
    }

    /**
     * Removes the entry for <tt>key</tt> and moves the following entries of the
     * bucket down by one. Unless <tt>single</tt> is set, every entry for the key
     * is removed and <tt>null</tt> is returned.
     */
    protected V removeEntry(K key, boolean single) throws IOException
    {
        init();
        String name;
        if (ensureBuckets(name = toPath(key), false))
            return null;
        File keyF;
        scan:
        while ((keyF = new File(keyDir, name)).exists())
        {
            if (key.equals(readValue(keyF)))
            {
                File valueFile = new File(valueDir, name);
                Object value = readValue(valueFile);
                keyF.delete();
                valueFile.delete();
                String next = name;
                while (true)
                {
                    next = offsetName(next, +1);
                    File nextKeyF;
                    if (!(nextKeyF = new File(keyDir, next)).exists())
                    {
                        if (single)
                            return (V) value;
                        // The entries were moved down, so check the same name again.
                        continue scan;
                    }
                    nextKeyF.renameTo(new File(keyDir, offsetName(next, -1)));
                    new File(valueDir, next).renameTo(new File(valueDir, offsetName(next, -1)));
                }
            }
            name = offsetName(name, +1);
        }
        return null;
    }

    protected String offsetName(String name, int n)
    {
        int sep;
        int len = name.length();
        sep = name.lastIndexOf(java.io.File.separatorChar) + 1;
        n += Integer.parseInt(name.substring(sep, len - 3));
        return name.substring(0, sep) + n + name.substring(len - 3);
    }

    protected Object readValue(File file) throws IOException
    {
        ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file));
        Object ret = null;
        try
        {
            ret = ois.readObject();
        }
        catch (ClassNotFoundException e) {
            throw new IOException(StringDecoder.decode(""));
        }
        finally {
            ois.close();
        }
        return ret;
    }

    protected void writeValue(File file, Object value) throws IOException
    {
        ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
        try
        {
            oos.writeObject(value);
        }
        finally {
            oos.close();
        }
    }

    protected void init()
    {
        if (initialized)
            return;
        ensureDir(baseDir);
        keyDir = new File(baseDir, KEY_DIR_NAME);
        ensureDir(keyDir);
        valueDir = new File(baseDir, EMPTY);
        ensureDir(valueDir);
        initialized = true;
    }

    /**
     * Walks the directory tree. Counts the files in count mode, deletes them
     * otherwise, and in delete mode also removes the directories.
     */
    private int purge(File dir, int n)
    {
        File[] list = dir.listFiles();
        int len = list.length;
        int count = 0;
        for (int i = 0; i < len; i++)
        {
            File f = list[i];
            if (f.isDirectory())
            {
                count += purge(f, n);
            }
            else if (n == MODE_COUNT)
            {
                ++count;
            }
            else
            {
                f.delete();
            }
        }
        if (n == MODE_DELETE)
        {
            dir.delete();
        }
        return count;
    }

    private static boolean ensureDir(File dir)
    {
        if (!dir.exists())
        {
            dir.mkdir();
            return false;
        }
        return true;
    }

    private boolean ensureBuckets(String name, boolean create)
    {
        int idx = 2;
        int step = 3;
        while (idx < 9) {
            String subName = name.substring(0, idx);
            File keyBucket = new File(keyDir, subName);
            if (!keyBucket.exists())
            {
                if (!create)
                    return true;
                keyBucket.mkdir();
                new File(valueDir, subName).mkdir();
            }
            idx += step;
        }
        return false;
    }

    /**
     * Maps the hash code of the key to a relative path inside the bucket directories.
     */
    protected String toPath(K key)
    {
        int hcode = (key.hashCode() & 0x7FFFFFFF) % HASH_RANGE; // Absolute value modulo
        String base = keyFormat.format(hcode);

        StringBuffer buff = new StringBuffer(13);
        buff.append(base.substring(7)).append(java.io.File.separator);
        buff.append(base.substring(5, 7)).append(java.io.File.separator);
        buff.append(base.substring(3, 5)).append(java.io.File.separator);
        buff.append(0); // counter, changed by offsetName
        buff.append(base.substring(0, 3));
        return buff.toString();
    }


    /**
     * A handy utility for test cases.
     */
    public static void main(String args[])
    {
        DiskCache db = new DiskCache(new File(StringDecoder.decode("")));
        File source = new File(StringDecoder.decode(""));
        File[] files = source.listFiles();
        int len = files.length;
        boolean fine = true;
        try
        {
            // Store files
            for (int i = 0; i < len; i++)
            {
                File file = files[i];
                db.put(file.getAbsolutePath(), file);
            }
            // Fetch files and make sure that the stored files are the same
            for (int i = 0; i < len; i++)
            {
                File f1 = files[i];
                File f2 = (File) db.get(f1.getAbsolutePath());
                if (!f2.equals(f1))
                {
                    System.out.println(StringDecoder.decode(""));
                    fine = false;
                }
            }
            if (fine)
                System.out.println(StringDecoder.decode(""));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        FileUtil.promptUser(StringDecoder.decode(""), "");
        db.close();
    }


}
