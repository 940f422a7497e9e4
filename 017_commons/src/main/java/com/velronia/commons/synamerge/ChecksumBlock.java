package com.velronia.commons.synamerge;

import com.velronia.commons.util.DigestUtils;

import java.io.Serializable;

/**
 * Holds a block of checksum information
 * <p>
 * Stores two checksum types: MD5 and Adler
 * 
 */
public class ChecksumBlock implements Serializable {

	int adlerChecksum;
	byte[] md5Checksum;

	public ChecksumBlock() {
		adlerChecksum = 0;
		// The MD5 array is always 16 bytes; setMd5Checksum fills it in place rather than replacing
		// it.
		md5Checksum = new byte[16];
	}

	/**
	 * @return 32 bit rolling checksum
	 */
	public int getAdlerChecsum() {
		return adlerChecksum;
	}

	/**
	 * @return 16 byte MD5 checksum
	 */
	public byte[] getMd5Checksum() {
		// Returns the internal array itself, so changes made by the caller show up in this block.
		return md5Checksum;
	}
	
	/**
	 * @return 32 character HEX encoded MD5
	 */
	public String getMd5ChecksumAsString() {
		return DigestUtils.bytesToHexString(md5Checksum);
	}

	/**
	 * Copies the first 16 bytes of the input as the MD5 checksum.
	 * 
	 * @param input
	 */
	void setMd5Checksum(byte[] input) {
		// The input must hold at least 16 bytes; anything past the first 16 is ignored.
		System.arraycopy(input, 0, md5Checksum, 0, 16);
	}

	public void setAdlerChecksum(int adlerChecksum) {
		this.adlerChecksum = adlerChecksum;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("rolling: ").append(adlerChecksum);
		buffer.append(", strong: ").append(DigestUtils.bytesToHexString(md5Checksum));
		return buffer.toString();
	}

}
