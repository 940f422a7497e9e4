package com.velronia.cache;

import com.velronia.util.FileUtils;
import unnamed.StringDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Enumeration;

public class FileCache<K, V> {

	final static int SHIFT_UP = 1;
	final static int NO_SHIFT = 0;
	final static int SHIFT_DOWN = -1;

	static final int DIRECTORY_LEVELS = 4;

	private final static String EMPTY_NAME = "";
	private final static String KEY_DIR_NAME = "Key";
	private final static int MODE_CLEAR = 0;
	private final static int MODE_DELETE = 1;
	private final static int MODE_COUNT = 2;
	private final static DecimalFormat hashFormat = new DecimalFormat(
			StringDecoder.decode(""));
	private final static int MODULO = 1000000001;

	protected K lastKey;
	protected File valueDir;
	protected File keyDir;
	protected String lastName;
	protected File rootDir;

	private boolean initialized;

	public FileCache(File rootDir) {

		this.rootDir = rootDir;
		initialized = false;

		ensureInitialized();

	}

	protected V putEntry(K key, V value, boolean checkDuplicates) throws IOException {

		ensureInitialized();

		// check for null value
		if (value == null) {
			throw new NullPointerException();
		}

		// get the base name extracted from the hashcode of this key
		String name = keyToPath(key);

		// make sure our directory structure is in place
		ensureLevels(name, true);

		V rval = null;
		File f;

		// extract and seek the proper file
		while ((f = new File(keyDir, name)).exists()) {

			// if the entry exists, and we wish to check for duplicates
			// compare the contents of the key file
			if (checkDuplicates) {
				if (key.equals(readObject(f))) {

					// it's a match! Now get and return the old value in
					// the value file
					File v = new File(valueDir, name);
					rval = (V) readObject(v);

					// put the new value into place
					writeObject(v, value);

					// save the last accessed record
					lastName = name;
					lastKey = key;

					// return the old value
					return rval;
				}
			}

			// continue to the next record
			name = shiftKey(name, SHIFT_UP);
		}

		// if we are here, the entry doesn't exist. Let's add it.
		writeObject(f, key);
		writeObject(new File(valueDir, name), value);

		// save the last accessed record
		lastName = name;
		lastKey = key;

		return null;
	}

	private boolean ensureLevels(String key, boolean doConstruct) {
		int idx = 2;

		while (idx < 9) {
			String path = key.substring(0, idx);
			File k = new File(keyDir, path);
			if (!k.exists()) {
				if (!doConstruct) {
					return true; // return true indicates empty directory
				}
				k.mkdir();
				new File(valueDir, path).mkdir();
			}
			idx += 3;
		}

		return false;

	}

	protected void ensureInitialized() {

		if (initialized) {
			return;
		}

		// make the root directory
		ensureDirectory(rootDir);

		// make the key directory
		keyDir = new File(rootDir, KEY_DIR_NAME);
		ensureDirectory(keyDir);

		// make the value directory
		valueDir = new File(rootDir, EMPTY_NAME);
		ensureDirectory(valueDir);

		this.initialized = true;

	}

	public V get(K key) throws IOException {
		return getEntry(key, false);
	}

	public boolean isEmpty() {

		// if it has not been initalized, all must be good.
		if (!initialized) {
			return true;
		}

		Enumeration e = keys();

		if (e.hasMoreElements()) {
			return false;
		}

		return true;
	}

	protected void writeObject(File f, Object o) throws IOException {

		ObjectOutputStream oos = new ObjectOutputStream(
				new FileOutputStream(f));
		oos.writeObject(o);
		oos.close();

	}

	protected Object readObject(File f) throws IOException {

		ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));

		try {
			return in.readObject();
		} catch (ClassNotFoundException cnfe) {
			throw new IOException(StringDecoder.decode(""));
		} finally {
			in.close();
		}
	}

	protected String keyToPath(K k) {

	    int hc = (k.hashCode() & Integer.MAX_VALUE) % MODULO;
		
		// now we have a positive integer, maximum length 10, minimum length 1
		String num = hashFormat.format(hc);
		StringBuffer sb = new StringBuffer(13);

		sb.append(num.substring(7)).append(File.separator);
		sb.append(num.substring(5, 7)).append(File.separator);
		sb.append(num.substring(3, 5)).append(File.separator);

		sb.append(0);
		sb.append(num.substring(0, 3));

		return sb.toString();

	}

	public Enumeration<K> keys() {
		return new FileCacheEnumeration<K>(this, MODE_CLEAR);
	}

	public V put(K key, V value) throws IOException {
		return putEntry(key, value, true);
	}

	// simple self-test
	public static void main(String [] args)  {
		
		FileCache <String, Object > cache = new FileCache<String, Object >(new File(StringDecoder.decode("")));
		
		File [] files = (new File(StringDecoder.decode(""))).listFiles();

		try {
			int i = 0;
			while (i < files.length) {
				cache.put(files[i].getAbsolutePath(), files[i++]);
			}

			boolean isSame = true;
			for (int k = 0; k < files.length; k++) {
				File f = (File) cache.get(files[k].getAbsolutePath());
				if (!f.equals(files[k])) {
					System.out.println(StringDecoder.decode(""));
					isSame = false;
				}
			}
		
			if (isSame) {
				System.out.println(StringDecoder.decode(""));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		FileUtils.cleanUp(StringDecoder.decode(""), "");
		
		cache.destroy();

	}

	public V remove(K key) throws IOException {
		return removeEntry(key, true);
	}

	private static boolean ensureDirectory(File f) {

		if (!f.exists()) {
			f.mkdir();
			return false;
		} else {
			return true;
		}
	}

	public synchronized void destroy() {

		// no need to performing anything else if the cache was not used.
		if (!initialized) {
			return;
		}

		traverse(keyDir, MODE_DELETE);
		traverse(valueDir, MODE_DELETE);

		rootDir.delete();

		// destroyed. Set the initalize flag to false so we know
		// it's no longer available
		initialized = false;

	}

	public Enumeration<V> values() {
		return new FileCacheEnumeration<V>(this, 1);
	}

	public boolean containsKey(K key) throws IOException {

		if (get(key) == null) {
			return false;
		}

		return true;
	}

	public synchronized void clear() {

		// if it was never initialized, then no clearing needs to be performed
		if (!initialized) {
			return;
		}

		traverse(keyDir, MODE_CLEAR);
		traverse(valueDir, MODE_CLEAR);
	}

	protected V getEntry(K key2, boolean lastEntry) throws IOException {

		ensureInitialized();

		String key;
		File f;

		if (!lastEntry) {
			key = keyToPath(key2);
			if (ensureLevels(key, false)) {
				return null;
			}
		} else {

			if (lastName == null) {
				// means the cache hasn't been previously accessed
				return null;
			}

			key = shiftKey(lastName, SHIFT_UP);
			key2 = lastKey;
		}

		while (true) {
			f = new File(keyDir, key);
			if (!f.exists()) {
				lastName = null;
				lastKey = null;
				return null;
			}

			if (key2.equals(readObject(f))) {
				lastName = key;
				lastKey = key2;
				return (V) readObject(new File(valueDir, key));
			} else {
				key = shiftKey(key, 1);
				continue;
			}

		}

	}

	protected String shiftKey(String s, int idx) {

		// extract the base portion
		int start = s.lastIndexOf(File.separatorChar) + 1;
		int end = s.length() - 3;

		return s.substring(0, start) + (Integer.parseInt(s.substring(start, end)) + idx)
				+ s.substring(end, s.length());
	}

	private int traverse(File dir, int mode) {

		File[] files = dir.listFiles();
		File f;
		int num = 0;

		for (int i = 0; i < files.length; i++) {
			f = files[i];
			if (f.isDirectory()) {
				num += traverse(f, mode);
			} else {
				if (mode == MODE_COUNT) {
					num++;
				} else {
					f.delete();
				}
			}
		}

		if (mode == MODE_DELETE) {
			dir.delete();
		}

		return num;
	}

	public int size() {

		// It was not initialized, so nothing has been stored.
		// Therefore, it must be of size 0
		if (!initialized) {
			return 0;
		}

		return traverse(keyDir, MODE_COUNT);
	}

	protected V removeEntry(K key2, boolean doReturnValue) throws IOException {

		ensureInitialized();

		String key = keyToPath(key2);
		if (ensureLevels(key, false)) {
			return null;
		}

		V rval = null;
		File f;

		while ((f = new File(keyDir, key)).exists()) {
			if (key2.equals(readObject(f))) {

				// get the value
				File value = new File(valueDir, key);
				rval = (V) readObject(value);

				// now delete the key file
				f.delete();
				value.delete();

				// begin shifting, starting with the next entry
				String str = key;

				// shift and step
				str = SHIFT_UP > 0 ? shiftKey(str, SHIFT_UP) : str;
				f = new File(keyDir, str);

				// shift the following entries down
				while (f.exists()) {

					// adjust the key and value names
					f.renameTo(new File(keyDir, shiftKey(str, -1)));
					(new File(valueDir, str)).renameTo(new File(valueDir,
							shiftKey(str, -1)));
					str = shiftKey(str, SHIFT_UP);
					f = new File(keyDir, str);

				}

				if (doReturnValue) {
					return rval;
				} else {
					continue;
				}

			}
			key = shiftKey(key, 1);
		}

		return null;

	}

}
