package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64Util;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TGlob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

import unnamed.StringDecoder;

/**
 * This class provides RSA key encryption services:
 *
 * <pre>
 * 1. Generating key pairs
 * 2. Loading keys from key stores
 * 3. Encrypting data using public key
 * 4. Decrypting data using private key
 * </pre>
 */
public class RsaKeyHelper {

  protected String errorMessage;
  protected Throwable error;

  private PublicKey publicKey;
  protected String provider = "";
  protected String algorithm = "RSA";
  private PrivateKey privateKey;

  /**
   * Encrypts String using either this public key or private key. The result is a Base64 string. {@link #generateKeyPair(File, File, int)}
   *
   * @param inputClearText Text to encrypt
   * @param usePublic true to encrypt with the public key, false for the private key
   * @return Base64 String
   */
  public String encrypt(String inputClearText, boolean usePublic) throws VelroniaException {
    try {
      Cipher rsaCipher = Cipher.getInstance("RSA");

      rsaCipher.init(Cipher.ENCRYPT_MODE, usePublic ? publicKey : privateKey);
      byte[] cipherText = rsaCipher.doFinal(inputClearText.getBytes(""));
      return new String(Base64Util.encode(cipherText));
    } catch (Exception e) {
      throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
    }
  }

  /**
   * Decrypts an input text encrypted using public key
   * @param inputCipherText Base64 encoded cipher text
   * @param usePrivate true to decrypt with the private key, false for the public key
   * @return Input text in plain text
   */
  public String decrypt(String inputCipherText, boolean usePrivate) throws VelroniaException {
    try {
      // Base64 decode the data
      byte[] encryptedBytes = Base64Util.decode(inputCipherText.toCharArray());
      Cipher cipher = Cipher.getInstance("RSA");
      cipher.init(Cipher.DECRYPT_MODE, usePrivate ? privateKey : publicKey);
      String decrypted = new String(cipher.doFinal(encryptedBytes), "");
      return decrypted;
    } catch (Exception e) {
      throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
    }
  }

  public RsaKeyHelper() {
  }

  public PublicKey parsePublicKey(byte[] publicKeyBytes) {
    try {
      X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);
      KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
      PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);
      return publicKey;

    } catch (Throwable t) {
      errorMessage = t.getMessage();
      error = t;
      return null;
    }
  }

  /**
   * Opens the keystore file with the given password.
   *
   * @param keystoreFile Keystore File
   * @param keystorePassword Password of keystore
   * @return KeyStore or null.
   */
  public KeyStore loadKeyStore(File keystoreFile, String keystorePassword) {
    return openKeyStore(keystoreFile, keystorePassword, StringDecoder.decode(""));
  }

  /**
   * Get the private key for the given entry name
   * @param keyStore The keystore from which to get the private key
   * @param entryName Alias of keystore entry
   * @param keyPassword Password of keystore entry or keystore password
   * @return Private Key or null
   */
  public PrivateKey getPrivateKey(KeyStore keyStore, String entryName, String keyPassword) {

    KeyStore.ProtectionParameter keyPassParam = null;
    try {
      if (keyPassword != null) {
        keyPassParam = new KeyStore.PasswordProtection(keyPassword.toCharArray());
      }

      // Check to see if the entry is a key entry.
      if (keyStore.isCertificateEntry(entryName)) {
        errorMessage = StringDecoder.decode("") + entryName;
        error = null;
        return null;
      } else if (!keyStore.isKeyEntry(entryName)) {
        errorMessage = StringDecoder.decode("") + entryName;
        error = null;
        return null;
      } else {
        // Access the key entry in the keystore
        KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) keyStore.getEntry(entryName, keyPassParam);

        if (pk == null) {
          errorMessage = StringDecoder.decode("") + entryName;
          return null;
        }
        return pk.getPrivateKey();
      }
    } catch (Throwable t) {
      errorMessage = t.getMessage();
      error = t;
      return null;
    }
  }

  /**
   * Generates a new RSA key pair and stores it in the given files
   * @param publicKeyFile Where to store the public key
   * @param privateKeyFile Where to store the private key
   * @param keysize Not used; the key length is read from a system property, defaulting to 2048 bits
   * @return true if both keys were written, false otherwise.
   */
  public boolean generateKeyPair(File publicKeyFile, File privateKeyFile, int keysize) {
    try {
      KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm, provider);
      keysize = FileUtil.toInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 2048);
      keyGen.initialize(keysize);
      KeyPair keyPair = keyGen.generateKeyPair();

      // Read private and public key
      PrivateKey privateKey = keyPair.getPrivate();
      PublicKey publicKey = keyPair.getPublic();

      // Let subclass deal with the keys.
      onKeyPairGenerated(privateKey, publicKey);

      // Write the public key to the destination file
      boolean writeSuccess = FileUtil.writeBytes(publicKeyFile, publicKey.getEncoded());
      if (writeSuccess == false) {
        errorMessage = StringDecoder.decode("") + publicKeyFile;
        error = null;
        return false;
      } else {
        writeSuccess = FileUtil.writeBytes(privateKeyFile, privateKey.getEncoded());
        if (writeSuccess == false) {
          errorMessage = StringDecoder.decode("") + privateKeyFile;
          error = null;
          return false;
        }
        return true;
      }

    } catch (NoSuchAlgorithmException x) {
      errorMessage = x.getMessage();
      error = x;
      return false;

    } catch (InvalidParameterException x) {
      errorMessage = x.getMessage();
      error = x;
      return false;

    } catch (Throwable t) {
      errorMessage = StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("") + t.getMessage();
      error = t;
      return false;
    }
  }

  /**
   * Returns a list of aliases in the keystore
   * @param keystore Keystore
   * @return A list of aliases in the key store
   */
  public Enumeration<String> listAliases(KeyStore keystore) {
    if (keystore == null) {
      return null;
    }
    try {
      return keystore.aliases();
    } catch (KeyStoreException ex) {
      errorMessage = ex.getMessage();
      error = ex;
      return null;
    }
  }

  protected void onKeyPairGenerated(PrivateKey prevateKey, PublicKey publicKey) {
  }

  /**
   * Converts and returns a private key into a Java Private Key
   * @param privateKeyBytes Private keybytes
   * @return A Java Private Key
   */
  public PrivateKey parsePrivateKey(byte[] privateKeyBytes) {
    try {
      KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);
      PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
      PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);
      return privateKey;

    } catch (Throwable t) {
      errorMessage = t.getMessage();
      error = t;
      return null;
    }
  }

  /**
   * Reads the file and returns the public key
   * @param publicKeyFile File holding the encoded public key
   * @return Public key or null
   */
  public PublicKey readPublicKey(File publicKeyFile) {
    try {
      byte[] publicKeyBytes = TGlob.readFileToBytes(publicKeyFile);
      return parsePublicKey(publicKeyBytes);
    } catch (Throwable t) {
      errorMessage = t.getMessage();
      error = t;
      return null;
    }
  }

  /**
   * Open the specified keyStore with the specified password.
   *
   * @param keystoreFile The keystore file.
   * @param keyStorePassword The keystore password.
   * @param keyStoreType Not used; the default keystore type is always used.
   * @return The KeyStore specified by the file and password, or null.
   */
  public KeyStore openKeyStore(File keystoreFile, String keyStorePassword, String keyStoreType) {
    FileInputStream inputStream = null;
    try {
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      inputStream = new FileInputStream(keystoreFile);
      keyStore.load(inputStream, keyStorePassword.toCharArray());
      return keyStore;

    } catch (KeyStoreException kse) {
      error = kse;
      errorMessage = kse.getMessage();
    } catch (IOException ioe) {
      error = ioe;
      errorMessage = ioe.getMessage();
    } catch (CertificateException ce) {
      error = ce;
      errorMessage = ce.getMessage();
    } catch (NoSuchAlgorithmException nse) {
      error = nse;
      errorMessage = nse.getMessage();
    } finally {
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException ex) {
      }
    }
    return null;
  }

  /**
   * Get the error object, if any
   */
  public Throwable getError() {
    return error;
  }

  public RsaKeyHelper(File publicKeyFile, File privateKeyFile) {
    privateKey = readPrivateKey(privateKeyFile);
    publicKey = readPublicKey(publicKeyFile);
  }

  public Certificate getCertificate(KeyStore keyStore, String entryName) {
    KeyStore.Entry pk;
    try {
      // Check to see if the entry is a certificate entry.
      if (!keyStore.isCertificateEntry(entryName)) {
        errorMessage = StringDecoder.decode("") + entryName + StringDecoder.decode("");
        error = null;
        return null;
      }
      // Access the certificate entry in the keystore
      pk = keyStore.getEntry(entryName, null);
      if (pk == null) {
        errorMessage = StringDecoder.decode("") + entryName;
        return null;
      }
      Certificate cert = ((KeyStore.TrustedCertificateEntry) pk).getTrustedCertificate();

      return cert;
    } catch (Throwable t) {
      errorMessage = t.getMessage();
      error = t;
      return null;
    }
  }

  /**
   * Reads the file and returns the private key
   * @param privateKeyFile File
   * @return Private key in Java format
   */
  public PrivateKey readPrivateKey(File privateKeyFile) {
    try {
      byte[] privateKeyBytes = TGlob.readFileToBytes(privateKeyFile);
      return parsePrivateKey(privateKeyBytes);
    } catch (Throwable t) {
      errorMessage = t.getMessage();
      error = t;
      return null;
    }
  }

  /**
   * @return the errorMessage
   */
  public String getErrorMessage() {
    return errorMessage;
  }
}
