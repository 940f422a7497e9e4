/*
 * Synchronizes the queue cache's put, get, remove and both end removals on the instance, so that
 * one call's file renames and its update of the last-accessed record finish before another call
 * begins.
 */
package com.velronia.cache;

import java.io.File;
import java.io.IOException;

public class SynchronizedQueueFileCache <K, V> extends QueueFileCache<K, V> {

	public SynchronizedQueueFileCache(File rootDir) {
		super(rootDir);
	}
	
	@Override
	public synchronized V put(K key, V value) throws IOException {
		return super.put(key, value);
	}
	
	@Override
	public synchronized V get(K key) throws IOException {
		return super.get(key);
	}
	
	@Override
	public synchronized V removeNewest() throws IOException {
		return super.removeNewest();
	}

	@Override
	public synchronized V removeOldest() throws IOException {
		return super.removeOldest();
	}

	@Override
	public synchronized V remove(K key) throws IOException {
		return super.remove(key);
	}
}
