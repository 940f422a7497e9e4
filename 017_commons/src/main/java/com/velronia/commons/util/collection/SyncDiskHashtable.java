/*
 * Wraps containsKey, get, put and remove of DiskHashtable in methods synchronized on the table
 * object, so calls to these four never overlap; all other methods are inherited without being
 * overridden here.
 */
package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

/**
 * Makes the methods that the DiskHashtable provides thread safe.
 */
public class SyncDiskHashtable<K, V> extends DiskHashtable<K, V> {

	public SyncDiskHashtable( File root ) { super( root ); }
	synchronized public boolean containsKey( K key ) throws IOException { return super.containsKey( key ); }
	synchronized public V get( K key ) 	throws IOException { return super.get( key ); }
	synchronized public V put( K key, V value ) throws IOException { return super.put( key, value ); }
	synchronized public V remove( K key ) throws IOException {	return super.remove( key ); }
}
