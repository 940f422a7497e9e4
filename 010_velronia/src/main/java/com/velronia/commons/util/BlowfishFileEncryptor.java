/*
 * Encrypts files with a Blowfish key that is built from a string, and can write a freshly
 * generated Blowfish key to a file. encryptFile turns the key string into a key, sets up the
 * cipher for encryption and passes both file streams to crypt, which streams the input through a
 * CipherOutputStream. main runs one encryption with fixed arguments.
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

public class BlowfishFileEncryptor {

  private static final String ALGORITHM = "Blowfish";
  private static final String LOG_SOURCE = "com.velronia.commons.util.ZA";

  /**
   * The key is the raw bytes of the string in the platform default charset, so the same string can
   * give a different key on a platform with a different default charset.
   */
  private SecretKey toKey(String keyString) {
    SecretKey key = new SecretKeySpec(keyString.getBytes(), ALGORITHM);
    return key;
  }

  /**
   * The key length is whatever the provider's KeyGenerator uses by default. Returns false only
   * when Blowfish is unavailable; otherwise it returns the result of FileUtil.writeBytes.
   */
  public static boolean writeNewKeyFile(File file) {
    try {
      KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);
      SecretKey key = kgen.generateKey();
      return FileUtil.writeBytes(file, key.getEncoded());
    } catch (NoSuchAlgorithmException e) {
      LoggingFW.log(40000, LOG_SOURCE, unnamed.G.L(""));
      return false;
    }
  }

  private void encryptFile(File input, File output, String keyString) {
    SecretKey key = toKey(keyString);
    Cipher cipher;
    try {
      cipher = Cipher.getInstance(ALGORITHM);
      cipher.init(Cipher.ENCRYPT_MODE, key);
      InputStream in = new BufferedInputStream(new FileInputStream(input));
      OutputStream out = new BufferedOutputStream(new FileOutputStream(output));
      crypt(cipher, in, out);
      System.out.println(unnamed.G.L(""));

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * The output stream is replaced by a CipherOutputStream, so every byte written passes through
   * the cipher, which must already be initialised.
   */
  public void crypt(Cipher cipher, InputStream in, OutputStream out) {
    byte[] buffer = new byte[1024];
    int bytesRead;

    try {
      out = new CipherOutputStream(out, cipher);
      // read returns -1 only at the end of the stream, so a read of zero bytes keeps the loop
      // going.
      while ((bytesRead = in.read(buffer)) >= 0) {
        out.write(buffer, 0, bytesRead);
      }
      // Closing the cipher stream makes the cipher write its final block and closes the wrapped
      // file stream; without it the last block would be missing from the output.
      out.close();
    } catch (IOException ioe) {}
  }

  public static void main(String[] args) throws Exception {

    BlowfishFileEncryptor fe = new BlowfishFileEncryptor();
    fe.encryptFile(new File(unnamed.G.L("")), new File(unnamed.G.L("")), unnamed.G.L(""));

  }

}
