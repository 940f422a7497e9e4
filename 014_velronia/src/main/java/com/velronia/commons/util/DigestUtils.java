package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helper methods (MD5, SHA) and hex conversion.
 *
 **/
public class DigestUtils{

	/**
	 * Lowercase hex, two characters per byte; null or empty input gives "". {0x0A, (byte) 0xFF}
	 * becomes "0aff".
	 */
	public static String bytesToHexString(byte[] bytes) {
		if(bytes == null || bytes.length == 0){
			return "";
		}
		
		StringBuffer answer = new StringBuffer( bytes.length * 2);
	    for (int i = 0; i < bytes.length; i++) {

	    	String hexNum = Integer.toHexString(unsignedByteToInt(bytes[i]));
	    	// toHexString drops the leading zero, so it is padded back to keep every byte two
	    	// characters wide.
	    	if ( hexNum.length() == 1) {
	    		answer.append("0").append(hexNum);
	    	} else {
	    		answer.append(hexNum);
	    	}
	    }
	    return answer.toString();
	}
	
	static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked exception carrying only the message.
            throw new RuntimeException(e.getMessage());
        }
    }
	/**
	 * Gets MD5 for content of the file named by <code>fileName</code>
	 * @param fileName
	 * @return
	 * @throws VelroniaException
	 */
	public static String getMD5ForAFile(String fileName) throws VelroniaException
    {

		byte[] fileBytes = null;
		
		try {
			File inputFile = new File(fileName);			
			// A missing file is reported before any read; read failures are wrapped below with the
			// cause kept.
			if (!inputFile.exists()){
				throw new VelroniaException(new StringBuffer().append("File not found: ").append(fileName).toString());
			}
				
			fileBytes = TGlob.readFileToBytes(inputFile);
	    	
	    	byte[] answer = md5(fileBytes);    	
	    	return bytesToHexString(answer);
			
		} catch (IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
    	
    	
    }
	
	/**
	 * getInstance returns a new MessageDigest on each call, so callers share no digest state.
	 */
	private static MessageDigest md5Digest() {
        return getDigest("MD5");
    }
    
	private static MessageDigest shaDigest() {
        // The "SHA" name selects SHA-1, which gives the 20-byte result described below.
        return getDigest("SHA");
    }

    /**
     * Calculates the MD5 digest and returns the value as a 16 element <code>byte[]</code>.
     *
     * @param data  Data to digest
     * @return MD5 digest
     */
    public static byte[] md5(String data) {
        // getBytes() uses the platform default charset, so the digest of non-ASCII text depends on
        // the JVM's encoding.
        return md5(data.getBytes());
    }

    /**
     * Calculates the MD5 digest and returns the value as a 16 element <code>byte[]</code>.
     *
     * @param data  Data to digest
     * @return MD5 digest
     */
    public static byte[] md5(byte[] data) {
        return md5Digest().digest(data);
    }
    
    
    /**
     * Calculates the SHA digest and returns the value as a 20 element <code>byte[]</code>.
     *
     * @param data  Data to digest
     * @return SHA digest
     */
    public static byte[] sha(String data) {
        return sha(data.getBytes());
    }

    /**
     * Calculates the SHA digest and returns the value as a 20 element <code>byte[]</code>.
     *
     * @param data  Data to digest
     * @return SHA digest
     */
    public static byte[] sha(byte[] data) {
        return shaDigest().digest(data);
    }
    
    public static int unsignedByteToInt(byte b) {
	    // Masks to 0..255; (byte) -1 becomes 255 rather than -1.
	    return (int) b & 0xFF;
	}
    
   
}
