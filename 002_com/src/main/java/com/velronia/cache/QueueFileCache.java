package com.velronia.cache;

import java.io.File;
import java.io.IOException;

public class QueueFileCache <K, V> extends FileCache<K, V> {

	public QueueFileCache(File rootDir) {
		super(rootDir);
	}

	@Override
	public V put(K key, V value) throws IOException {
		super.putEntry(key, value, false);
		return null;
	}

	@Override
	public V get(K key) throws IOException {
		return super.getEntry(key, false);
	}

	@Override
	public V remove(K key) throws IOException {
		super.removeEntry(key, false);
		return null;
	}

	public V removeOldest() throws IOException {
		
		// make sure we have an oldest
		if (lastName == null) {
			return null;
		}
		
		// save the starting point and reset the last entry cache
		// (this is to make sure that if the oldest key is removed, lastName get
		// properly reset)
		String start = lastName;
		lastName = null;
		
		File f;
		if (!(f = new File(keyDir, start)).exists()) {
			return null;
		}
		
		// retrieve the oldest entry, which is our return value, and
		// prepare the files for removal
		File value = new File(valueDir, start);
		V val = (V) readObject(value);
		f.delete();
		value.delete();
		
		// shift and step
		String str = FileCache.SHIFT_UP > 0 ? shiftKey(start, FileCache.SHIFT_UP)
				: start;
		f = new File(keyDir, str);

		// shift the following entries down
		while (f.exists()) {
			
			// if the new last is being copied down, we need to adjust the cache entry
			if (lastName == null && readObject(f).equals(lastKey)) {
				lastName = shiftKey(str, -1);
			}

			// adjust the key and value names
			f.renameTo(new File(keyDir, shiftKey(str, -1)));
			(new File(valueDir, str)).renameTo(new File(valueDir, shiftKey(str,
					-1)));
			str = shiftKey(str, FileCache.SHIFT_UP);
			f = new File(keyDir, str);
		}

		return val;
	}

	public V removeNewest() throws IOException {
        return super.getEntry(null, true);
	}

	public K lastKey() throws IOException {
		if (lastName == null) {
			return null;
		}
		return (K) readObject(new File(keyDir, lastName));
	}

	public V lastValue() throws IOException {
		if (lastName == null) {
			return null;
		}
		return (V) readObject(new File(valueDir, lastName));
	}

}
