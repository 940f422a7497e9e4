/*
 * Keeps labeled objects in a fixed-capacity CircularBuffer and registers itself with CacheRegistry
 * during construction. Both constructors end in registerWithCacheManager, which logs, records the
 * creating stack trace and registers the instance. Lookups scan the buffer by position and compare
 * labels. Clearing swaps in a new empty buffer of the same capacity instead of emptying the old
 * one.
 */
package com.velronia.commons.util;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;

public class ManagedCache implements CacheContract {
	private String cacheName;
	private CircularBuffer<Labeled> store;
	/**
	 * The constructor overwrites this value; it is kept so clearCache can rebuild a buffer of the
	 * same size.
	 */
	private int capacity = 200;
	private String creationStack;

	private static final int DEFAULT_CAPACITY = 200;

	public ManagedCache() throws InvalidInputException {
		// The cache name is the current time in milliseconds.
		this("" + System.currentTimeMillis(), DEFAULT_CAPACITY);
	}

	@Override
	public int getCacheSize() {
		return store.size();
	}

	/**
	 * Returns the first entry in buffer order whose label equals key, or null if none does. With
	 * duplicate labels, later entries are never returned.
	 */
	public Labeled findByKey ( String key ) {
		int len = store.size();
		for ( int i = 0; i < len; i++ ) {
			Labeled obj = store.get( i );
			if ( obj.getLabel().equals( key ) ) {
				return obj;
			}
		}
		return null;
	}

	@Override
	public void trimCache() {
		this.clearCache();
	}

	@Override
	public String printCachedData() {
		StringBuffer sbCache = new StringBuffer( 4 * 1024 );
		int len = store.size();

		for ( int i = 0; i < len; i++ ) {
			String item = store.get( i ).toString();
			sbCache.append( item ).append( TGlob.LINE_SEP );
		}
		return sbCache.toString();
	}

	public ManagedCache ( String label, int capacity ) throws InvalidInputException {
		store = new CircularBuffer<Labeled>( capacity );
		this.capacity = capacity;
		this.cacheName = label;
		registerWithCacheManager();
	}

	@Override
	public String getCreationStack() {
		return creationStack == null ? "" : creationStack;
	}

	@Override
	public boolean clearCache() {
		// Not deleting the cache contents.. instead, creating a new storage object
		try {
			// If construction fails, the old buffer stays in place and the method still returns
			// true.
			store = new CircularBuffer<Labeled>( capacity );
		} catch ( InvalidInputException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
		}
		return true;
	}

	@Override
	public void registerWithCacheManager() {
		LoggingFW.log( 20000, this, unnamed.h.k("") + getCacheName() + unnamed.h.k("") );

		// The Throwable's stack records the call path that created this cache, which
		// getCreationStack returns later.
		creationStack = TGlob.getStackTrace( new Throwable() );

		CacheRegistry.getInstance().register( this );
	}

	@Override
	public boolean isCacheClearable() {
		return true;
	}

	@Override
	public void removeFromCacheManager() {
		CacheRegistry.getInstance().unregister( this );
	}

	@Override
	public String printCachedSize() {
		StringBuffer sb = new StringBuffer();

		sb.append( unnamed.h.k("") ).append( store.size() ).append( unnamed.h.k("") ).append( cacheName );

		return sb.toString();
	}

	@Override
	public String getCacheName() {
		return cacheName;
	}

	public void addObject ( Labeled labeled ) {
		store.add( labeled );
	}
}
