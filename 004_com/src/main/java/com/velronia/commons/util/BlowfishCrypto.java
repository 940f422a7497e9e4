/*
 * Creates random Blowfish keys and saves them to a file, and encrypts a file with a key made from
 * a string. encryptFile turns the string into a SecretKeySpec and sets up a Blowfish Cipher in
 * encrypt mode. It then passes the cipher and buffered file streams to streamCipher, which copies
 * the input through a CipherOutputStream. main runs this path on fixed file names and a fixed key
 * string.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish is a symmetric encryption, block level cipher.
 */
public class BlowfishCrypto {
  
  /**
   * One algorithm name serves KeyGenerator, SecretKeySpec and Cipher.getInstance, so generated
   * keys, derived keys and the cipher all agree.
   */
  private static final String BLOWFISH_ALGORITHM = "Blowfish";
  
  // ===========================================================================================
  // Logging section
  private static final String LOG_SOURCE = "com.velronia.commons.util.Md";
  
  // ===========================================================================================

  public static boolean writeRandomKey(File fileToWriteTo) {
    try {
      KeyGenerator kgen = KeyGenerator.getInstance(BLOWFISH_ALGORITHM);
      // The generator is never given a key size, so the provider's default Blowfish key length
      // applies.
      SecretKey skey = kgen.generateKey();

      // return key as byte[]
      byte[] raw = skey.getEncoded();
      // Returns whatever saveBytesToFile reports; the false at the end covers only a provider
      // without Blowfish.
      return(TGlob.saveBytesToFile(fileToWriteTo, raw));
    } catch (NoSuchAlgorithmException e) {
      LoggingFW.log(40000, LOG_SOURCE, unnamed.h.k(""));
    }
    return(false);    
  }

  /**
   * Reads plain text from an InputStream, writes encrypted text to an OutputStream
   * @param cipher
   * @param in
   * @param out
   */
  public void streamCipher(Cipher cipher, InputStream in, OutputStream out) { 
    byte[] buffer = new byte[1024]; 
    int read; 
    try {     
      // Closing this wrapper is what makes the cipher write its final padded block, and it also
      // closes the file stream; without the close the output would be truncated.
      out = new CipherOutputStream(out, cipher); 
      while((read = in.read(buffer)) >= 0) { 
        out.write(buffer, 0, read); 
      } 
      out.close();
    } catch(IOException e) { 
      // errors are ignored
    }    
  }  

  /**
   * Sample use 
   * @param args
   */
  public static void main(String[] args) throws Exception {
    String kk1 = unnamed.h.k("");
    String kk2 = unnamed.h.k("");
    
    BlowfishCrypto blow = new BlowfishCrypto();
    blow.encryptFile(new File(kk1), new File(kk2), unnamed.h.k(""));
  }
  
  private SecretKey deriveKey(String encKey) { 
    // The key is the string's bytes in the platform default charset, so one string gives the same
    // key only under the same charset.
    return(new javax.crypto.spec.SecretKeySpec(encKey.getBytes(), BLOWFISH_ALGORITHM)); 
  }  
  
  /**
   * 
   * @param fileToRead
   * @param fileToWrite
   * @param encKey
   */
  private void encryptFile(File fileToRead, File fileToWrite, String encKey) {
    byte [] deriveKey = deriveKey(encKey).getEncoded();
    SecretKeySpec skey = new SecretKeySpec(deriveKey, BLOWFISH_ALGORITHM);
    
    try {
      Cipher cipher = Cipher.getInstance(BLOWFISH_ALGORITHM); //cipher is not thread safe
      // Blowfish accepts keys of 4 to 56 bytes; a string outside that length fails here and lands
      // in the catch below.
      cipher.init(Cipher.ENCRYPT_MODE, skey);
      streamCipher(cipher, new BufferedInputStream(new FileInputStream(fileToRead)), new BufferedOutputStream(new FileOutputStream(fileToWrite)));
      System.out.println(unnamed.h.k(""));      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
