package com.velronia.xeams.util.fingerprint;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class HashBase {

    protected abstract String algorithmName();
	
    protected MessageDigest d = null;
	  
    public HashBase()  {
    	try {
			d = MessageDigest.getInstance(algorithmName());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(unnamed.h.k("") + algorithmName() + unnamed.h.k(""), e);
		}
    }
	
	/**
	 * Updates the digest using the specified byte.
	 * 
	 * @param input
	 */
	public void updateByte(byte input) {
		d.update(input);
	}

	
	/**
	 * Reset the digest for further use.
	 */
	public void reset() {
		d.reset();
	}

	/**
	 * Updates the digest using the specified array of bytes.
	 * 
	 * @param input
	 */
	public void update(byte[] input) {
		d.update(input);
	}

	/**
	 * Completes the hash computation, and returns the hexadecimal digest in lowercase letters.
	 * 
	 * @return hexadecimal digest in lowercase letters.
	 */
	public String digestHex() {
		byte[] ba = d.digest();
		if (ba != null) {
			return StringDecoder.toHex(ba);
		}
		return null;
	}
	
	/**
	 * Completes the hash computation by performing final operations such as padding. The
	 * digest is reset after this call is made.
	 * 
	 * @return byte[] representing the digest as raw data.
	 */
	public byte[] digestBytes() {
		return d.digest();
	}
	

	/**
	 * Updates the digest using the specified array of bytes, starting at the
	 * specified offset.
	 * 
	 * @param input
	 * @param offset
	 * @param len
	 */
	public void updateRange(byte[] input, int offset, int len) {
		d.update(input, offset, len);
		
	}
	
	/**
	 * Updates the digest with the bytes derived from the string s. If the String
	 * s includes non-ASCII characters, they are encoded using the default platform
	 * encoding.
	 * 
	 * @param s
	 */
	public void updateString(String s) {
		if (s == null) {
			throw new IllegalArgumentException(unnamed.h.k(""));
		}
		d.update(s.getBytes());
	}


	public byte[] hashBytes(byte[] input) {
		return d.digest(input);
	}
}
