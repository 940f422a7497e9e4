/*
 * Makes get, put, remove and containsKey of the file cache synchronized on the instance, the same
 * lock its clear and destroy already hold.
 */
package com.velronia.cache;

import java.io.File;
import java.io.IOException;

public class SynchronizedFileCache <K, V> extends FileCache<K, V> {

	public SynchronizedFileCache(File rootDir) {
		super(rootDir);
	}
	
	@Override
	public synchronized V get(K key) throws IOException {
		return super.get(key);
	}

	@Override
	public synchronized V put(K key, V value) throws IOException {
		return super.put(key, value);
	}

	@Override
	public synchronized V remove(K key) throws IOException {
		return super.remove(key);
	}
	
	/**
	 * The inherited check calls the synchronized get on this same lock, which is reentrant.
	 */
	@Override
	public synchronized boolean containsKey(K key) throws IOException {
		return super.containsKey(key);
	}

}
