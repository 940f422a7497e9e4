/*
 * Encrypts files with the Blowfish cipher and writes random Blowfish keys to disk. encryptFile
 * turns the bytes of a password straight into a key, sets up an encrypting Cipher, and hands
 * buffered file streams to transferWithCipher, which pushes the input through a
 * CipherOutputStream. writeNewKeyFile works on its own and stores the raw bytes of a freshly
 * generated key.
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

public class BlowfishFileEncryptor
{
  private static final String LOGGER_NAME = "com.velronia.commons.util.IB";
  private static final String ALGORITHM = "Blowfish";
  
  /**
   * Returns whatever FileUtil.writeToFile reports, or false after logging when no provider offers
   * the algorithm. The key size is the generator's default.
   */
  public static boolean writeNewKeyFile(File off)
  {
    try
    {
      KeyGenerator keyGen = KeyGenerator.getInstance(ALGORITHM);
      
      SecretKey skey = keyGen.generateKey();
      return FileUtil.writeToFile(off, skey.getEncoded());
    }
    catch (NoSuchAlgorithmException e)
    {
      LoggingFW.log(40000, "com.velronia.commons.util.IB", unnamed.I.C(""));
    }
    return false;
  }
  
  public void transferWithCipher(Cipher c, InputStream in, OutputStream out)
  {
    try
    {
      byte[] buffer = new byte[1024];
      // Closing this wrapper at the end flushes the cipher's final block and also closes the
      // stream passed in.
      out = new CipherOutputStream(out, c);
      int n;
      // Loops until read returns -1 at end of input, and each chunk of up to 1024 bytes goes
      // through the cipher in order.
      while ((n = in.read(buffer)) >= 0) {
        out.write(buffer, 0, n);
      }
      out.close();
    }
    catch (IOException e) {}
  }
  
  public static void main(String[] args)
    throws Exception
  {
    BlowfishFileEncryptor e = new BlowfishFileEncryptor();
    
    e.encryptFile(new File(unnamed.I.C("")), new File(unnamed.I.C("")), unnamed.I.C(""));
  }
  
  private SecretKey deriveKey(String password)
  {
    // The key bytes are the password encoded with the platform default charset, so the same
    // password can give different keys on different platforms.
    SecretKeySpec keySpec = new SecretKeySpec(password.getBytes(), ALGORITHM);
    return keySpec;
  }
  
  private void encryptFile(File in, File out, String password)
  {
    byte[] encoded = deriveKey(password).getEncoded();
    SecretKeySpec keySpec = new SecretKeySpec(encoded, ALGORITHM);
    try
    {
      Cipher c = Cipher.getInstance(ALGORITHM);
      // Mode 1 is Cipher.ENCRYPT_MODE.
      c.init(1, keySpec);
      
      OutputStream outputStream = null;
      InputStream inputStream = null;
      inputStream = new BufferedInputStream(new FileInputStream(in));
      outputStream = new BufferedOutputStream(new FileOutputStream(out));
      transferWithCipher(c, inputStream, outputStream);
      System.out.println(unnamed.I.C(""));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
