/*
 * Holds a bounded, insertion-ordered set of nonces and drops the oldest once the limit is passed.
 */
package com.velronia.sradef.session2;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class NonceCache<T> implements Serializable{
	private static final long serialVersionUID = 1L;

	private final Map<T, T> entries;
	
	public NonceCache(final int maxEntries) {
		// After each put, the eldest entry is evicted if the size exceeds maxEntries. With a limit
		// of 5, adding a sixth nonce drops the first.
		entries = new LinkedHashMap<T, T>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<T, T> eldest) {
				if (size() > maxEntries) {
					return true;
				}
					return false;
				};
			};
	}
	
	public boolean contains( T nonce) {
		synchronized( entries) {
			return entries.containsKey(nonce);
		}
	}

	public void add(T nonce) {
		synchronized( entries) {
			// Only keys matter here, and each value is null.
			entries.put(nonce, null);
		}
	}
}
