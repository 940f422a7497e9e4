/*
 * Holds two checksums for one block: an int stored as given, and a 16-byte digest copied into an
 * array allocated by the constructor. toString and getMd5ChecksumAsString render the digest as
 * hex.
 */
package com.velronia.commons.synamerge;

import com.velronia.commons.util.Digests;
import unnamed.StringDecoder;

import java.io.Serializable;

public class ChecksumBlock implements Serializable {
	int adlerChecksum;
	byte[] md5Checksum;
	
	public ChecksumBlock(){
		adlerChecksum = 0;
		md5Checksum = new byte[16];		
	}
	
	void setMd5Checksum(byte[] x){
		// Copies the first 16 bytes of x into the existing array, so x needs at least 16 elements;
		// a shorter array makes arraycopy throw.
		System.arraycopy( x, 0, md5Checksum, 0, 16 );
	}
	public String toString(){
		StringBuilder sb = new StringBuilder( StringDecoder.decode( "" ));
		sb.append( adlerChecksum ).append( StringDecoder.decode( "" ));
		sb.append( Digests.toHex( md5Checksum ) );
		return sb.toString();
	}
	
	public void setAdlerChecksum( int val){
		adlerChecksum = val;
	}
	
	/**
	 * Returns the internal array itself, so writes by the caller change this block's digest.
	 */
	public byte[] getMd5Checksum(){
		return md5Checksum;
	}
	public int getAdlerChecsum(){
		return adlerChecksum;
	}
	public String getMd5ChecksumAsString(){
		return Digests.toHex( md5Checksum );
	}
}
