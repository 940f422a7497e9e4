/*
 * Synchronizes get, getNext, put, remove and removeCurrent of DuplicateDiskHashtable on the table
 * object. These calls read and move the shared current position, so one call's update of that
 * position cannot interleave with another's.
 */
package com.velronia.commons.util.collection;

import java.io.File;
import java.io.IOException;

/**
 * Makes the methods that the DuplicateDiskHashtable provides thread safe.
 */
public class SyncDuplicateDiskHashtable<K, V> extends DuplicateDiskHashtable<K, V> 
{

	public SyncDuplicateDiskHashtable( File root ) { super( root ); }
	synchronized public V get( K key ) 	throws IOException { return super.get( key ); }
	synchronized public V getNext() throws IOException { return super.getNext(); }
	synchronized public V put( K key, V value ) throws IOException { return super.put( key, value ); }
	synchronized public V remove( K key ) throws IOException {	return super.remove( key ); }
	synchronized public V removeCurrent() throws IOException {	return super.removeCurrent(); }
}
