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
 * This utility class provides convenience methods for digests and hex encoding.
 *
 */
@SuppressWarnings("unused")
public class HashUtil
{

  private static final String EMPTY = "";

  /**
   * Returns the byte array digest of a string value.
   *
   * @param theString The string to digest
   * @return A byte array of the digest
   */
  public static byte[] digestString(String theString)
  {
    return digestWithAlgorithm(theString.getBytes());
  }

  /**
   * Create a hash for a prefix of a file of a given length.
   *
   * @throws VelroniaException
   */
  public static String hashFilePrefix(final File file, final long prefixLength)	throws VelroniaException
  {
    final MessageDigest digest = newDefaultDigest();

    InputStream in;
    try {

      in = new BufferedInputStream(new FileInputStream(file));
      int size = 4096;
      long bytesRead = 0;
      final byte [] buffer = new byte[size];

      int numBytesRead = 0;
      while ( true ){
        // never read past the requested prefix length
        if( prefixLength < bytesRead + size ){
          size = (int) (prefixLength- bytesRead);
          if( size == 0 ){
            break;
          }
        }
        if ( ( numBytesRead = in.read(buffer, 0, size)) == -1) {
          break;
        }
        digest.update(buffer, 0, numBytesRead);
        bytesRead+=numBytesRead;
      }
      in.close();

      if( file.length() == prefixLength &&  bytesRead != prefixLength ){
        LoggingFW.log( 30000, "", 
        		StringDecoder.decode("") + file + StringDecoder.decode("") + bytesRead + StringDecoder.decode("")
                 + prefixLength + StringDecoder.decode(""));
      }
    } catch (FileNotFoundException e) {
      throw new VelroniaException(StringDecoder.decode("") + file + StringDecoder.decode("") + e.getMessage());
    } catch (IOException e){
      throw new VelroniaException(StringDecoder.decode("") + file.getAbsolutePath() + StringDecoder.decode("") + prefixLength + StringDecoder.decode("") + e.getMessage(), e);
    }

    return HashUtil.toHex( digest.digest() );
  }



  /**
   * Returns the hex hash of the file at the given path.
   *
   * @param theFile Path of the file to hash
   * @return A string of hexadecimal digits
   * @throws VelroniaException 
   */
  public static String hashFile(String theFile) throws VelroniaException {
    return HashUtil.hashFileTimed( new File(theFile) );
  }

  /**
   * Returns the byte array digest of a string value.
   *
   * @param theText The string to digest
   * @return A byte array of the digest
   */
  public static byte[] digestText(String theText)
  {
    return digestBytes(theText.getBytes());
  }

  /**
   * Turns a single byte into unsigned for the purpose os managing sign changes.
   */
  public static int toUnsigned(byte theByte)
  {
    return (int)theByte & 0xff;
  }

  /**
   * Create a message digest.
   *
   * @param theAlgorithm The algorithm to use.
   * @return The newly created message digest.
   */
  static MessageDigest getDigest(String theAlgorithm)
  {
    try
    {
      return MessageDigest.getInstance(theAlgorithm);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Creates the digest used by digestWithAlgorithm
   */
  private static MessageDigest newDigest()
  {
    return getDigest(StringDecoder.decode(""));
  }

  /**
   * Calculate the hash of the file, print the time it takes to hash the file
   */
  public static String hashFileTimed(File file) throws VelroniaException{
    String hash = null;
    long before = System.currentTimeMillis();
    hash = HashUtil.hashFilePrefix(file, file.length());
    long after = System.currentTimeMillis(); 
    LoggingFW.log( 10000, StringDecoder.decode(""), 
    		(after-before) + 
    		StringDecoder.decode("") + file.getAbsolutePath() + 
    		StringDecoder.decode("") + (hash==null?StringDecoder.decode(""):hash) + StringDecoder.decode(""));

    return hash;
  }

  /**
   * Turns a digest into a string of hexadecimal digits.
   *
   * @param theBytes The byte array of digested bytes
   * @return A string of hexadecimal digits
   */
  public static String toHex(byte [] theBytes)
  {
    if (theBytes == null || theBytes.length == 0) return EMPTY;
    StringBuffer buf = new StringBuffer(theBytes.length * 2);
    for (int i = 0; i < theBytes.length; i++)
    {
      String hexValue = Integer.toHexString(HashUtil.toUnsigned(theBytes[i]));
      if (hexValue.length() == 1)
      {
        buf.append(EMPTY).append(hexValue);
      }
      else
      {
        buf.append(hexValue);
      }
    }
    return buf.toString();
  }

  /**
   * Returns the hex hash of the contents of the file at the given path.
   * @throws VelroniaException 
   */
  public static String hashFileContents(String theFile) throws VelroniaException
  {
    byte[]  data = null;

    try
    {
      File fileName =  new File(theFile);
      if (!fileName.exists())
      {
        throw new VelroniaException(StringDecoder.decode("") + theFile);
      }

      data = FileUtils.readBytes(fileName);
      return HashUtil.toHex(HashUtil.digestBytes(data));
    }
    catch(IOException sioobe)
    {
      throw new VelroniaException(sioobe.getMessage(), sioobe);
    }
  }

  /**
   * Returns the string hash in the specified encoding.
   *
   * @param theString String to hash
   * @param theEncoding Encoding type like UTF-8, etc.
   * @return Hex string of the hash
   */
  public static String hashText(String theString, Charset theEncoding)
  {
    byte[] result = digestBytes(theString.getBytes(theEncoding));
    return toHex(result);
  }

  /**
   * Returns the byte array digest of a given byte array.
   *
   * @param theBytes The byte array to digest.
   * @return A byte array of the digest.
   */
  public static byte[] digestWithAlgorithm(byte[] theBytes)
  {
    return newDigest().digest(theBytes);
  }

  /**
   * Computes the hash using the UTF-8 character set.
   *
   * @param theString String to hash
   * @return hashed result
   */
  public static String hashUtf8(String theString)
  {
    return hashText(theString, StandardCharsets.UTF_8);
  }

  /**
   * Returns the byte array digest of a given byte array.
   *
   * @param theBytes The byte array to digest.
   * @return A byte array of the digest.
   */
  public static byte[] digestBytes(byte[] theBytes)
  {
    return newDefaultDigest().digest(theBytes);
  }

  /**
   * Creates the digest used for file and text hashes
   */
  private static MessageDigest newDefaultDigest()
  {
    return getDigest(StringDecoder.decode(""));
  }

}
