/*
 * Pairs an int Adler checksum with a 16-byte MD5 digest for one block. The digest lives in a fixed
 * array allocated at construction and is filled by copying, so its reference never changes.
 */
package com.velronia.commons.synamerge;

import com.velronia.commons.util.DigestUtil;

import java.io.Serializable;

import unnamed.StringDecoder;

/**
 * Holds the Adler and MD5 checksums of a single block.
 */
public class ChecksumBlock implements Serializable {

	byte[] md5Checksum;
	int adlerChecksum = 0x00000000;
	
	public String getMd5ChecksumAsString(){
		return DigestUtil.toHex(md5Checksum);
	}
	
	public ChecksumBlock(){
		super();
		md5Checksum = new byte[16];
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(StringDecoder.xorDecode(""));
		sb.append(adlerChecksum);
		sb.append(StringDecoder.xorDecode(""));
		sb.append(DigestUtil.toHex(md5Checksum)); 		
		return sb.toString();
	}
	
	public byte[] getMd5Checksum(){
		return md5Checksum;
	}
	
	/**
	 * Copies the first 16 bytes into the existing array; a digest shorter than 16 bytes makes
	 * arraycopy throw IndexOutOfBoundsException.
	 */
	void setMd5Checksum(byte[] digest){
		System.arraycopy(digest, 0, md5Checksum, 0, 16);
	} 
	
	public int getAdlerChecsum(){
		return adlerChecksum;
	}
	
	public void setAdlerChecksum(int adlerChecksum){
		this.adlerChecksum = adlerChecksum;
	}
		
}
