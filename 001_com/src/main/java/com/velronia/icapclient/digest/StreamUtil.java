package com.velronia.icapclient.digest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import unnamed.StringDecoder;

public final class StreamUtil {

	/**
	 * Return a byte array from the supplied stream
	 * @param inputStream
	 * @return byte array
	 * @throws IOException
	 */
	public byte[] readBytes(InputStream inputStream) throws IOException {
		final ByteArrayOutputStream tempOS = new ByteArrayOutputStream();
		try {
			copy(inputStream, tempOS);
			return tempOS.toByteArray();
		}
		finally {
			try {inputStream.close();} 
			catch (final IOException ignore ) {}
		}
	}
	
	/**
	 * Read the entire file and convert it into an array of bytes.
	 * @param file
	 * @return byte[]
	 * @throws IOException
	 */
	public byte[] readFileBytes(File file) throws IOException{
		return readBytes(new FileInputStream(file));		
	}
	
	/**
	 * Copy all bytes from input to output. Return the number of bytes read.
	 */
	public static long copyAll(InputStream in, OutputStream out) 
	  throws IOException {
	  byte[] buffer = new byte[8192];
	  long total = 0;
	  boolean copied = false; 
	  int n = in.read(buffer);
	  if (n > 0) {
		  copied = true;
		  total += n;
	  }
	  while(true) {
	    if (copied) {
	    	 // done copying
	    	 if (n == -1)
	    		 break;
	    	out.write(buffer, 0, n);
	    	n = in.read(buffer);		// read a buffer of bytes
		    	if (n > 0) {
		    		total += n;
		    		copied = false;
		    	}
	    	}
	    else {
	    	copied = true;
	    }
	  }
	  return total;
	}

	public MessageDigest newDigest(String algorithm) throws IOException {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Format the size in binary units (steps of 1024).
	 * 
	 * @param bytes - size in bytes
	 * @return Human readable value
	 */
	public String formatBinarySize(long bytes) {
		long absBytes = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
		if (absBytes < 1024) {
			return bytes + StringDecoder.decode("");
		}
		long value = absBytes;
		CharacterIterator ci = new StringCharacterIterator(StringDecoder.decode(""));
		for (int i = 40; i >= 0 && absBytes > 0xfffccccccccccccL >> i; i -= 10) {
			value >>= 10;
			ci.next();
		}
		value *= Long.signum(bytes);
		return String.format(StringDecoder.decode(""), value / 1024.0, ci.current());
	}
	
	
	public String fileDigest(String algorithm, File file) throws IOException {
		MessageDigest digest = newDigest(algorithm);
		InputStream fis = new BufferedInputStream(new FileInputStream(file));
		try {
			OutputStream fos = new ByteArrayOutputStream();
		    DigestOutputStream dos = new DigestOutputStream(fos, digest);
			copyAll(fis, dos);
		} finally {
			fis.close();
		}
		return appendHexDigest(algorithm, digest);
	}
	
	
	
	/**
	 * Copy all bytes from input to output. Return the number of bytes copied.
	 */
	public long copy(InputStream in, OutputStream out)
	    throws IOException {
	    if(in == null || out == null)
	    	return 0;
	    long total = 0;
	    int n;
		byte[] buffer = new byte[8192];
		while ( (n = in.read(buffer)) > 0) {
	        out.write(buffer, 0, n);
	        total += n;
	      }
	    return total;
	}

	
	public String fileDigest(File file) throws IOException {
		return fileDigest("", file);
	}
	
	public byte[] readUrlBytes(URL url) throws IOException {
		return readBytes(url.openStream());
	}
	
	/**
	 * Format the size in SI standard (base 10, steps of 1000).
	 * 
	 * @param bytes - size in bytes
	 * @return Human readable value in SI standard
	 */
	public String formatDecimalSize(long bytes) {
		if (-1000 < bytes && bytes < 1000) {
			return bytes + StringDecoder.decode("");
		}
		CharacterIterator ci = new StringCharacterIterator(StringDecoder.decode(""));
		while (bytes <= -999_950 || bytes >= 999_950) {
			bytes /= 1000;
			ci.next();
		}
		return String.format(StringDecoder.decode(""), bytes / 1000.0, ci.current());
	}
	
	
	
	public String appendHexDigest(String algorithm, MessageDigest digest) {
		return StringDecoder.decode("") + algorithm + StringDecoder.decode("") + 
				String.format(StringDecoder.decode("") + digest.getDigestLength()*2 + StringDecoder.decode(""), 
						new BigInteger(1, digest.digest()));
	}

	// Lazy holder singleton
	public static StreamUtil getInstance() {
		return StreamUtilHolder.INSTANCE;
	}

	StreamUtil() {
		
	}

}
