/*
 * Computes MD5 and SHA digests of strings, byte arrays and files and renders them as lowercase
 * hex. Every digest object is obtained fresh through getDigest, which turns a missing algorithm
 * into an unchecked RuntimeException, while the file variants wrap I/O failures in
 * VelroniaException. The main file path reads in 4096-byte chunks up to a given length, whereas
 * the Old variant loads the whole file into memory first. Both feed bytesToHexString.
 */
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

public class DigestUtils {
	
	private static final String LOG_STR = "com.velronia.commons.util.DigestUtils";
	
	/**
	 * Each byte becomes exactly two hex characters: 0x0A gives "a", padded to "0a", and -1 is
	 * widened by unsignedByteToInt to 255 and gives "ff". Null or empty input yields an empty
	 * string.
	 */
	public static String bytesToHexString(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return "";
		}
		
		StringBuffer answer = new StringBuffer(bytes.length * 2);
		
		for (int i = 0; i < bytes.length; i++) {
			String hexNum = Integer.toHexString(unsignedByteToInt(bytes[i]));
			if (hexNum.length() == 1) {
				answer.append("0").append(hexNum);
			} else {
				answer.append(hexNum);
			}
		}
		
		return answer.toString();
	}

	/**
	 * A new MessageDigest per call, so callers share no digest state. Only the message of the
	 * checked exception is kept in the RuntimeException.
	 */
	static MessageDigest getDigest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		}

	}
    
	/**
	 * Returns the hex MD5 digest of the UTF-8 bytes of the given string.
	 */
	public static String getMd5(String input) {
        return getMd5(input, StandardCharsets.UTF_8);
	}

    /**
     * Unlike md5(String), which uses the platform default charset, these overloads encode with an
     * explicit charset, so results for non-ASCII text can differ between the two.
     */
    public static String getMd5(String input, Charset charset) {
        return bytesToHexString(md5(input.getBytes(charset)));
    }

    private static MessageDigest getMd5Digest() {
		return getDigest("MD5");
	}
	
	public static String getMD5ForAFile(File inputFile) throws VelroniaException {
		long startTime = System.currentTimeMillis();
		// Passing the current length makes this a whole-file digest; the elapsed milliseconds and
		// the result are then logged.
		String answer = getMD5ForAFile(inputFile, inputFile.length());
		LoggingFW.log(10000, "MD5_Calc", (System.currentTimeMillis()-startTime) + " - " + inputFile.getAbsolutePath() + " [" + (answer==null ? "NULL" : answer ) + "]");
		return answer;
	}
	
	/**
	 * @param inputFile
	 * @param endingFileLocation - File is read from the beginning up to this length 
	 * @return the MD5 digest as a hex string
	 * @throws VelroniaException
	 */
	public static String getMD5ForAFile(File inputFile, long endingFileLocation) throws VelroniaException {
        int chunkSize = 4096;
        MessageDigest digest = getMd5Digest();                          

        try {                                                      
            InputStream input = new BufferedInputStream(new FileInputStream(inputFile));

            byte[] oneChunk = new byte[chunkSize];         
            int size;                                                
            long readSoFar = 0;
                                                                     
            // The last chunk is shortened so that reading stops at endingFileLocation
            while (endingFileLocation >= readSoFar + chunkSize || (chunkSize = (int) (endingFileLocation - readSoFar)) != 0) {
                size = input.read(oneChunk, 0, chunkSize);           
                if (size != -1) {
                	digest.update(oneChunk, 0, size);
                } else {
                	break;
                }
                readSoFar += size;
            } 
            input.close();
            // A short read is warned about only in whole-file mode, for example when the file
            // shrank after its length was taken. With a limit beyond the file's end, the early EOF
            // break passes without a warning.
            if (inputFile.length() == endingFileLocation && readSoFar != endingFileLocation) {
    			LoggingFW.log(30000, 
    					LOG_STR, 
    					"Wanted to compute MD5 for " + inputFile + " but could only read " + 
    					readSoFar + " of " + endingFileLocation + ".");            	
            }
            byte[] answer = digest.digest();
            return bytesToHexString(answer);
        } catch(FileNotFoundException e) {
			throw new VelroniaException("File not found: " + inputFile + ". Detail: " + e.getMessage());
		} catch(IOException ex) {                                   
			throw new VelroniaException("IOException while calculating MD5 for " + inputFile.getAbsolutePath() + ". EFL: " + endingFileLocation + ". " + ex.getMessage() , ex);
		}                                                            
	}                                                               
	
	/**
	 * Computes the MD5 digest of the named file.
	 * @param fileName
	 * @return the MD5 digest as a hex string
	 * @throws VelroniaException
	 */
	public static String getMD5ForAFile(String fileName) throws VelroniaException {
		return getMD5ForAFile(new File(fileName));
	}

	/**
	 * Use getMD5ForAFile(File)
	 * @param fileName
	 * @return the MD5 digest as a hex string
	 * @throws VelroniaException
	 */
	public static String getMD5ForAFileOld(String fileName) throws VelroniaException {
	    byte[] buffer = null;

		try {
			File inputFile = new File(fileName);
			if (!inputFile.exists())
				throw new VelroniaException("File not found: " + fileName);
	
	    	// Reads the whole file into one array before digesting, so memory use grows with file
	    	// size, unlike the chunked getMD5ForAFile.
	    	buffer = TGlob.readFileToBytes(inputFile);
	    	byte[] answer = md5(buffer);
			return bytesToHexString(answer);
		} catch (IOException ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
	}
	
	private static MessageDigest getShaDigest() {
		// In the standard JDK providers the name "SHA" resolves to SHA-1.
		return getDigest("SHA");
	}
	
	public static byte[] md5(byte[] data) {
		return getMd5Digest().digest(data);
	}

	/**
	 * Encodes with the platform default charset, not UTF-8 as getMd5(String) does.
	 */
	public static byte[] md5(String data) {
		return md5(data.getBytes());
	}
	
	public static byte[] sha(byte[] data) {
		return getShaDigest().digest(data);
	}
	
	public static byte[] sha(String data) {
		return sha(data.getBytes());
	}
	
	/**
	 * Masks off sign extension so bytes map to 0..255; for example, -1 becomes 255.
	 */
	public static int unsignedByteToInt(byte b) {
		return (int)b & 255;
	}
}
