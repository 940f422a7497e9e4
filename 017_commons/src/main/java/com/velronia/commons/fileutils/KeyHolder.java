/*
 * Pairs an integer key with a record position and orders instances by key alone, so sorting or
 * searching a collection of them ignores recordPos and equal keys compare as 0.
 */
package com.velronia.commons.fileutils;

public class KeyHolder implements Comparable<KeyHolder>{
	
	private int key;
	private int	recordPos;

	public int getKey() {
		return key;
	}
	
	public void setKey( int key ) {
		this.key = key;
	}
	
	public int getRecordPos() {
		return recordPos;
	}
	
	public void setRecordPos( int recordPos ) {
		this.recordPos = recordPos;
	}
	
	public int compareTo( KeyHolder arg0 ) {
		
		KeyHolder other = arg0;
        if ( key < other.key ) 
            return -1;
        else if ( key > other.key )
            return 1;
        else
        	return 0;
	}

}
