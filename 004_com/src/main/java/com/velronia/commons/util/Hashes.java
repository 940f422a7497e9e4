package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import unnamed.StringDecoder;

/**
 * Produces various types of signature from a File, String, and a byte array.
 */
public class Hashes {
	private static final String ALGORITHM = "";
	private static MessageDigest defaultDigest() { return getDigest(StringDecoder.decode("")); }

	/**
	 * Hash function using the default UTF-8 character Set
	 * @param input a java.lang.String
	 * @return A hex coded string hash
	 */
	public static String hashUtf8(String input) {
		return hashString(input, StandardCharsets.UTF_8);
	}

	/**
	 * Return an instance of digest using the default algorithm.
	 * @return java.security.MessageDigest
	 */
	private static MessageDigest createDefaultDigest() {
		return getDigest(StringDecoder.decode(""));
	}

	/**
	 * Converts a byte to unsigned int and returns it.
	 */
	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	/**
	 * Computes the signature of the contents of the file at the given path.
	 */
	public static String hashFileContents(String filePath) throws VelroniaException {
		InputStream fis = null;
		try {
			File f = new File(filePath);
			if (!f.exists()) {
				throw new VelroniaException(StringDecoder.decode("") + filePath);

			} else {
				byte[] data = TGlob.readFileToBytes(f);
				return toHex(digestWithDefault(data));
			}
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	/**
	 * Compute a digest (using the default algorithm) on at most the first prefixSize bytes
	 * of the passed File. If the whole file was expected but fewer bytes could be read,
	 * a warning is logged.
	 */
	public static String hashFilePrefix(File file, long prefixSize) throws VelroniaException {
		InputStream ins = null;
		MessageDigest digest = defaultDigest();
		try {
			ins = new BufferedInputStream(new FileInputStream(file));
			int bufferSize = 4 * 1024; // 4KB
			byte[] buffer = new byte[bufferSize];
			int read = 0;
			long totalRead = 0;
			while (true) {
				// Shrink the chunk so that no more than prefixSize bytes are read
				if (prefixSize < totalRead + bufferSize) {
					bufferSize = (int) (prefixSize - totalRead);
					if (bufferSize == 0) break;
				}
				read =  ins.read(buffer, 0, bufferSize);
				if (read == -1) break;
				digest.update(buffer, 0, read);
				totalRead += read;
			}
			ins.close();
			
			if (file.length() == prefixSize && totalRead != prefixSize) {
		    	LoggingFW.log(30000, "",
		    			StringDecoder.decode("") + file + StringDecoder.decode("") + totalRead 
		    			+ StringDecoder.decode("") + prefixSize + "");
		    }
			
			return toHex(digest.digest());
		} catch (FileNotFoundException e) {
			throw new VelroniaException(StringDecoder.decode("") + file + 
					StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			throw new VelroniaException(StringDecoder.decode("") + file.getAbsolutePath() + 
					StringDecoder.decode("") + prefixSize + StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	/**
	 * Creates an instance of the digest using the specified algorithm
	 * @param algorithm The algorithm to be used for creating the hash
	 * @return java.security.MessageDigest
	 */
	static MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Computes the digest for the entire contents of the passed byte array.
	 * @param data a byte array
	 * @return A byte array
	 */
	public static byte[] digestBytes(byte[] data) {
		return createDefaultDigest().digest(data);
	}

	/**
	 * Computes the hex coded hash of the specified string using the passed charset
	 * @param input input string
	 * @param charset an instance of Charset
	 * @return the hash as a hexadecimal coded string
	 */
	public static String hashString(String input, Charset charset) {
		return toHex(digestWithDefault(input.getBytes(charset)));
	}

	/**
	 * Converts the passed array of bytes to hexadecimal coded string.
	 * @param data The byte array to be converted. It will NOT be modified.
	 * @return a non null String containing hex digits for the passed byte array.
	 */
	public static String toHex(byte[] data) {
		if (data == null || data.length == 0) return "";

		StringBuffer buffer = new StringBuffer(2 * data.length);
		String intStr;
		for (int i = 0; i < data.length; i++) {
			intStr = Integer.toHexString(toUnsigned(data[i]));
			if (intStr.length() == 1) {
				buffer.append("").append(intStr);
			} else {
				buffer.append(intStr);
			}
		}
		return buffer.toString();
	}

	/**
	 * Computes file signature based on the file contents using the default algorithm.
	 * It encodes them as a hex String.
	 * @param fileObj an instance of java.io.File.
	 * @return a digest 	
     */
	public static String hashFile(File fileObj) throws VelroniaException {
	    long benchMarkTime = System.currentTimeMillis();
	    String computedSignature = hashFilePrefix(fileObj, fileObj.length());
	    
	    // Prepare message 
	    StringBuilder message = new StringBuilder(1000);
	    message.append( System.currentTimeMillis() - benchMarkTime);
	    message.append(StringDecoder.decode("")).append(fileObj.getAbsolutePath());
	    message.append(StringDecoder.decode("")).append( 
	    		computedSignature == null ? StringDecoder.decode("") : computedSignature);
	    message.append(StringDecoder.decode(""));
	    LoggingFW.log(10000, StringDecoder.decode(""), message.toString());
		return computedSignature;
	}

	/**
	 * Alternative form of hashFile(File) which accepts a file path instead of a File object.
	 * @param path path to a file
	 * @return hex coded signature
	 */
	public static String hashFilePath(String path) throws VelroniaException {
		return hashFile(new File(path));
	}

	/**
	 * Computes a hash of the passed string using the default algorithm.
	 * @param data a non-null string to be hashed
	 * @return a byte array containing the hash value
	 */
	public static byte[] hashStringBytes(String data)  {
		return digestWithDefault(data.getBytes());
	}

	/**
	 * Alternative form of hashString which returns the digest in byte array format.
	 */
	public static byte[] digestStringBytes(String data) {
		return digestBytes(data.getBytes());
	}

	/**
	 * Computes the hash for the entire contents of the passed byte array using
	 * the default algorithm
	 * @param data a byte array
	 * @return A byte array
	 */
	public static byte[] digestWithDefault(byte[] data) {
		return defaultDigest().digest(data);
	}
}
