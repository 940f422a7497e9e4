/*
 * Pairs one block's weak and strong checksums for block matching; each is set separately and read
 * back either raw or as hex.
 */
package com.velronia.commons.synamerge;

import com.velronia.commons.util.Hashes;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 * Keeps track of two checksums -  adler-32 for weak checksum and MD5 for 
 * strong checksum
 * 
 */
public class ChecksumBlock implements Serializable{
		
	int adlerChecksum=0;
	byte[] md5Checksum = new byte [16]; 

	public String getMd5ChecksumAsString() {
		
		return Hashes.toHex(md5Checksum);
	}
	public int getAdlerChecsum() {
		
		return adlerChecksum;
	}
	
	public void setAdlerChecksum(int value) {
		
		this.adlerChecksum= value;
	}
	
	void setMd5Checksum(byte[] value) {
		// Copies exactly 16 bytes into the existing array, so the argument needs at least 16
		// bytes, and later changes to it do not reach this block.
		System.arraycopy(value, 0, this.md5Checksum, 0, 16);
	}
	
	public String toString() {
		return new StringBuilder(StringDecoder.decode("")).append(adlerChecksum).append(StringDecoder.decode("")).append(Hashes.toHex(md5Checksum)).toString();
	}

	/**
	 * @return the md5Checksum
	 */
	public byte[] getMd5Checksum() {
		// Returns the internal array itself, so a caller that changes it changes this block's
		// stored digest.
		return md5Checksum;
	}

}
