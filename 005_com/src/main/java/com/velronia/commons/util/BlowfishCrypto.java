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

import unnamed.StringDecoder;

public class BlowfishCrypto {
  private static final String logSource = "com.velronia.commons.util.Ib";

  private static final String cipherAlgorithm = "Blowfish";

  public BlowfishCrypto() { }

  /***********************************************************************************
   * Converts a key String into a secret key object
   */
  private SecretKey createKey( String str ) {
    return new SecretKeySpec( str.getBytes(), cipherAlgorithm );
  }

  /***********************************************************************************
   * Generates a secret key and writes it to the given file
   */
  public static boolean generateKeyFile( File file ) {
    try {
      KeyGenerator kg = KeyGenerator.getInstance( cipherAlgorithm );
      SecretKey key = kg.generateKey();
      return CommonUtil.writeFile( file, key.getEncoded());
    }
    catch( NoSuchAlgorithmException e ){
      LoggingFW.log( 40000,
                     logSource, StringDecoder.xorDecode(""
      ));
      return false;
    }
  }

  /***********************************************************************************
   * FOR UNIT TESTING: Encrypts a file
   */

  public static void main( String as[] ) throws Exception{

    BlowfishCrypto bf = new BlowfishCrypto();
    bf.encryptFile(
        new File( StringDecoder.xorDecode(
        "")),
        new File( StringDecoder.xorDecode(
            "")),
        StringDecoder.xorDecode(
            "")
    );

  }

  /***********************************************************************************
   * Writes the input stream through the cipher to the output stream
   */

  public void processStream( Cipher cipher, InputStream in, OutputStream out ){
    byte[] buffer = null;

    buffer = new byte[1024];
    int len = 0;
    try {
      out = new CipherOutputStream( out, cipher );
      while( (len= in.read( buffer)) >= 0){
        out.write( buffer, 0, len);
      }
      out.close();
    }
    catch( IOException ex ){
    }

  }

  /***********************************************************************************
   * Method to encrypt a file
   */
  private void encryptFile( File inFile, File outFile, String secretKeyString ) {
    // Create a key object from the input secret key
    SecretKey secretKey = createKey( secretKeyString );

    // Create a Cipher object and initialize it to encrypt mode
    byte[] keyValue = null;
    Cipher cipher = null;
    keyValue = secretKey.getEncoded();
    SecretKey key = new SecretKeySpec( keyValue, cipherAlgorithm );
    try {
      cipher = Cipher.getInstance( cipherAlgorithm );
      cipher.init( Cipher.ENCRYPT_MODE, key );

    }
    catch( Exception e) {
      e.printStackTrace();
      return;
    }

    // Get the input and output streams from the input and output file names
    InputStream in;
    OutputStream out;
    try {
      in = new BufferedInputStream( new FileInputStream( inFile ) );
      out = new BufferedOutputStream( new FileOutputStream( outFile ) );

      // Call processStream(), which reads from the input stream and uses the
      // Cipher object to write to the outputstream
      processStream( cipher, in, out );
      System.out.println(StringDecoder.xorDecode(""));
    }
    catch( Exception e ){
      e.printStackTrace();
      return;
    }

  }
}
