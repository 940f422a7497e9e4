package com.velronia.auth;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.util.Base64Files;
import com.velronia.util.FileUtils;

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

/** A class that lets other classes manage public/private key pairs. */ 
public class RsaKeyManager {

    protected String algorithm = "RSA";
    protected String provider = "";
    private PublicKey publicKey;
    private PrivateKey privateKey;
    protected String errorMessage;
    protected Throwable lastError;
    
    /**
     * Creates an instance of KeyManager
     */
    public RsaKeyManager() {
    }

    /**
     * Creates an instance of KeyManager
     */
    public RsaKeyManager(File publicKeyFile, File privateKeyFile) {
      privateKey = loadPrivateKey(privateKeyFile);
      publicKey = loadPublicKey(publicKeyFile);
    }

    /**
     * Load private key.
     *
     * @param privateKeyFile the private key file
     * @return the private key
     */
    public PrivateKey loadPrivateKey(File privateKeyFile) {
      try {
        byte[] bytes  = FileUtils.readBytes(privateKeyFile);
        PrivateKey key = parsePrivateKey(bytes);
        return key;
      }
      catch (Throwable e) {
        errorMessage = e.getMessage();
        lastError = e;
        return null;
      }
    }

    /**
     * Returns public key from the specified key file. Returns NULL if there is an error. Use {@link RsaKeyManager#getLastError()} for the exception. 
     * @param publicKeyFile the public key file
     * @return the public key
     */
    public PublicKey loadPublicKey(File publicKeyFile) {
      try {
        byte[] bytes  = FileUtils.readBytes(publicKeyFile);
        PublicKey key = parsePublicKey(bytes);
        return key;
      }
      catch (Throwable e) {
        errorMessage = e.getMessage();
        lastError = e;
        return null;
      }
    }
    
    public PublicKey parsePublicKey(byte[] bytes) {
      try {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
        KeyFactory kf = KeyFactory.getInstance(algorithm);
        PublicKey key = kf.generatePublic(keySpec);
        return key;
      }
      catch (Throwable e) {
        errorMessage = e.getMessage();
        lastError = e;
        return null;
      }
    }


    /**
     * Returns null instead of throwing any exception. Use {@link RsaKeyManager#getLastError()} to get the last error.
     * 
     * @param bytes PKCS#8 encoded private key
     * @return the private key
     */
    public PrivateKey parsePrivateKey(byte[] bytes) {
      try {
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
        KeyFactory kf = KeyFactory.getInstance(algorithm, provider);
        PrivateKey key = kf.generatePrivate(keySpec);
        return key;
      }
      catch (Throwable e) {
        errorMessage = e.getMessage();
        lastError = e;
        return null;
      }
    }

    public KeyStore loadKeyStore(final File file, final String keyStorePassword) {
      return loadKeyStore(file, keyStorePassword, StringDecoder.decode(""));
    }
    
    /**
     * Load key store. The key store is always opened with the default key store type.
     *
     * @param file the file
     * @param keyStorePassword the key store password
     * @param type type of the key store
     * @return the key store
     */
    public KeyStore loadKeyStore(final File file, final String keyStorePassword, String type) {
      FileInputStream in = null;
      try {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        in = new FileInputStream(file);
        ks.load(in, keyStorePassword.toCharArray());
        return ks;
      } catch (KeyStoreException e) {
        lastError = e;
        errorMessage = e.getMessage();
        return null;
      }
      catch (IOException e) {
        lastError = e;
        errorMessage = e.getMessage();
        return null;
      } catch (CertificateException e) {
        lastError = e;
        errorMessage = e.getMessage();
        return null;
      } catch (NoSuchAlgorithmException e) {
        lastError = e;
        errorMessage = e.getMessage();
        return null;
      }
      finally {
        try {
          if (in != null) {
            in.close();
          }
        }
        catch (IOException e) {
        }
      }
    }

    /**
     * Returns the trusted certificate stored under the given alias.
     *
     * @return the certificate
     */
    public Certificate getCertificate(KeyStore keyStore, String certificateAlias) {
      Certificate certificate;
      try {
        // Is the entry a public key or certificate?
        if (!keyStore.isCertificateEntry(certificateAlias)) {
          errorMessage = StringDecoder.decode("")+ certificateAlias + StringDecoder.decode("");
          lastError = null;
          return null;
        }
        else {
          KeyStore.TrustedCertificateEntry certificateEntry = (KeyStore.TrustedCertificateEntry) keyStore.getEntry(certificateAlias, null);
          if (certificateEntry == null) {
            errorMessage = StringDecoder.decode("")+ certificateAlias;
            return null;
          }
          certificate = certificateEntry.getTrustedCertificate();
        }
        return certificate;
      }
      catch (Throwable e) {
          errorMessage = e.getMessage(); 
          lastError = e;
          return null;
      }
    }
    
    public Enumeration<String> listAliases(KeyStore keyStore) {
      Enumeration<String> aliases;
      if (keyStore == null) {
        return null;
      }

      try {
        aliases = keyStore.aliases();
        return aliases;
      }
      catch (KeyStoreException e) {
        errorMessage = e.getMessage(); 
        lastError = e;
        return null;
      }
    }
    
    /**
     * Returns the private key stored under the given alias.
     *
     * @return the private key
     */
    public PrivateKey getPrivateKey(KeyStore keyStore, String privateKeyAlias, String privateKeyAliasPassword) {
      KeyStore.PrivateKeyEntry pkEntry;
      try {
        KeyStore.PasswordProtection protParam = null;
        if (privateKeyAliasPassword != null) {
          protParam = new KeyStore.PasswordProtection(privateKeyAliasPassword.toCharArray());
        }

        // Is the entry a public key or certificate?
        if (keyStore.isCertificateEntry(privateKeyAlias)) {
          errorMessage = StringDecoder.decode("")+ privateKeyAlias;
          lastError = null;
          return null;
        }
        else if (!keyStore.isKeyEntry(privateKeyAlias)) {
          errorMessage = StringDecoder.decode("")+ privateKeyAlias;
          lastError = null;
          return null;
        }
        
        pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(privateKeyAlias, protParam);
        if (pkEntry == null) {
          errorMessage = StringDecoder.decode("")+ privateKeyAlias;
          return null;
        }
        
        PrivateKey privateKey = pkEntry.getPrivateKey(); 
        return privateKey;
      }
      catch (Throwable e) {
          errorMessage = e.getMessage(); 
          lastError = e;
          return null;
      }
    }

    /**
     * Decrypts the specified input string and returns the result as a string.
     * 
     * @param input - Data which is encrypted, and needs to be converterted to a decrypted string.
     * @param usePrivate - If true the private key is used else the public key is used.
     * @return decrypted string
     * @throws ErrorCodeException if decryption fails
     */
    public String decrypt(final String input, final boolean usePrivate) throws ErrorCodeException {
      try {
        byte[] encrypted = Base64Files.decodeBase64(input.toCharArray());
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, usePrivate ? privateKey : publicKey);
        String output = new String(cipher.doFinal(encrypted), "");
        return output;
      }
      catch (Exception e) {
        throw new ErrorCodeException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
      }
    }

    /**
     * Encrypts the plain text.
     * 
     * @param input : Plain text message to be encrypted.
     * @param usePublic - If true the public key is used else the private key is used.
     * @return the encrypted data, Base64 encoded
     * @throws ErrorCodeException if encryption fails
     */
    public String encrypt(final String input, final boolean usePublic) throws ErrorCodeException {

      try {

        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, usePublic ? publicKey : privateKey);
        byte[] ciphertext = cipher.doFinal(input.getBytes(""));
        String output = new String(Base64Files.encodeBase64(ciphertext));
        return output;
      
      }
      catch (Exception e) {
        throw new ErrorCodeException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
      }

    }
    
    /**
     * Creates the new private/public key pair and returns the result indicating whether the operation was successful.
     * The key size is read from a system property, defaulting to 2048.
     *
     * @param publicKeyFile the public key file
     * @param privateKeyFile the private key file
     * @return true on success
     */
    public boolean generateKeyPair(File publicKeyFile, File privateKeyFile, int keySize) {
      try {
        final String SUN_RSA = provider;
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm, SUN_RSA); 

        int defaultKeyLen = FileUtils.toInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 2048);
        keyPairGenerator.initialize(defaultKeyLen);
        KeyPair kp = keyPairGenerator.generateKeyPair();
        PrivateKey privateKey = kp.getPrivate();
        PublicKey publicKey = kp.getPublic();
        
        // Hook for subclasses
        onKeyPairGenerated(privateKey, publicKey);
       
        // Store the public key/privatekey file
        
        if (!FileUtils.writeBytes(publicKeyFile, publicKey.getEncoded())) {
          errorMessage = StringDecoder.decode("") + publicKeyFile;
          lastError = null;
          return false;
        }
        else if (!FileUtils.writeBytes(privateKeyFile, privateKey.getEncoded())) {
          errorMessage = StringDecoder.decode("")+ privateKeyFile;
          lastError = null;
          return false;
        }
        else {
          return true;
        }
      } catch (NoSuchAlgorithmException e) {
        errorMessage = e.getMessage(); 
        lastError = e;
        return false;
      } catch (InvalidParameterException e) {
        errorMessage = e.getMessage(); 
        lastError = e;
        return false;
      } 
      catch (Throwable e) {
        errorMessage = StringDecoder.decode("")+ e.getClass().getName() +StringDecoder.decode("")+ e.getMessage();
        lastError = e;
        return false;
      }
    }

    /**
     * Called after a key pair has been generated, before it is written to the files. Subclasses may override it.
     */
    protected void onKeyPairGenerated(PrivateKey privateKey, PublicKey publicKey) {
    }
    
    /**
     * Returns the error message associated with the last error.
     * @return error message.
     */
    public String getErrorMessage(){
      return this.errorMessage;
    }

    /**
     * Returns the exception associated with the last error.
     * @return the last exception.
     */
    public Throwable getLastError(){
      return this.lastError;
    }
}
