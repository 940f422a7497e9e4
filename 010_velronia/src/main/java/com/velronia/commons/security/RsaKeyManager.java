package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Codec;
import com.velronia.commons.util.FileUtil;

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

/**
 * Class RsaKeyManager is the class that provides support for
 * RSA encryption. It could be extended to include support for
 * other encryption algorithms.
 *
 */
public class RsaKeyManager 
{
	/**
	 * algorithm describes the RSA algorithm, which is used to create the key pair
	 */
	protected String algorithm = "RSA"; 
	
	/**
	 * provider is the name of the cryptographic provider
	 */
	protected String provider = ""; 
	
	/**
	 * errorMessage holds the message of the last failure.
	 */
	protected String errorMessage;
	
	/**
	 * lastError stores the last raised error
	 */
	protected Throwable lastError;
	
	/**
	 * privateKey stores the private key. It is loaded from
	 * a file by the constructor.
	 */
	private PrivateKey privateKey;
	
	/**
	 * publicKey stores the public key. It is loaded from
	 * a file by the constructor.
	 */
	private PublicKey publicKey;

	
	/**
	 * <p>Creates a new instance of class RsaKeyManager. The constructor
	 * needs to be passed the two files from which the public
	 * and private keys can be loaded. The constructor then
	 * initializes the publicKey and privateKey from these 
	 * files.</p>
	 * 
	 * @param publicKeyFileName The path of the public key file
	 * @param privateKeyFileName The path of the private key file
	 */
	public RsaKeyManager(File publicKeyFileName, File privateKeyFileName)
	{
        privateKey = loadPrivateKey(privateKeyFileName);
        publicKey = loadPublicKey(publicKeyFileName);
	}

	/**
	 * <p>Creates a new instance of class RsaKeyManager. This
	 * constructor should be used when the class will only need
	 * to support the generation of public and private key pairs</p> 
	 */
	public RsaKeyManager()
	{
	} 

	   /**
     * <p>Method onKeyPairGenerated is a "hook" that provides a mechanism to
     * a subclass, whereby the subclass can save the public and private
     * keys.</p>
     *
     * @param privateKey The private key
     * @param publicKey The public key
     */
    protected void onKeyPairGenerated(PrivateKey privateKey, PublicKey publicKey) {
        /*
         * Empty by default; can be overridden as needed.
         */
    }	
	/**
	 * <p>Method generateKeyPairFiles generates the public and private
	 * keys and writes their encoded forms to the given files</p>
	 * 
	 * @param publicKeyFile The file in which the public key is to
	 * be saved
	 * @param privateKeyFile The file in which the private key is to
	 * be saved
	 * @param keySize Not used; the key size is read from a system property
	 * @return true on success
	 */
	public boolean generateKeyPairFiles(File publicKeyFile, File privateKeyFile, int keySize)
	{
	    try 
	    {
	        final KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, provider);

	        /*
	         * The key size is taken from a system property, with 2048
	         * passed to parseKeySize as the fallback.
	         */
	        final String keySizeString = System.getProperty(unnamed.G.L(""), unnamed.G.L(""));
	        keySize = FileUtil.parseKeySize(keySizeString, 2048);

	        kpg.initialize(keySize);
	            
	        final KeyPair pair = kpg.generateKeyPair();
	        final PrivateKey privateKey = pair.getPrivate();
	        final PublicKey publicKey = pair.getPublic();
	        
            /*
             * These method allows clients to plug in key pair generation 
             * customizations
             */
            onKeyPairGenerated(privateKey, publicKey);
	        
            /*
             * Save the public and private keys to their respective files
             */
	        if (!FileUtil.writeBytes(publicKeyFile, publicKey.getEncoded())) {
                errorMessage = unnamed.G.L("") + publicKeyFile;
                lastError = null;
                return false;
            }

            if (!FileUtil.writeBytes(privateKeyFile, privateKey.getEncoded())) {
                errorMessage = unnamed.G.L("") + privateKeyFile;
                lastError = null;
                return false;
            }

	    } catch (NoSuchAlgorithmException e) {
	        errorMessage = e.getMessage();
            lastError = e;
            return false;
	    } catch (InvalidParameterException e) {
	        errorMessage = e.getMessage();
            lastError = e;
            return false;
	    } catch (Throwable e) {
	    	errorMessage = unnamed.G.L("") + e.getClass().getName() + unnamed.G.L("") + e.getMessage();
            lastError = e;
            return false;
	    }
	    
	    /*
	     * Success!
	     */
	    return true;
	}
	
	public String encrypt(String clearText, boolean usePublicKey) throws  VelroniaException {
        
        try {
            
            final Cipher cipher = Cipher.getInstance("RSA");
            
            cipher.init(Cipher.ENCRYPT_MODE, usePublicKey ? publicKey : privateKey);
            final byte[] cipherText = cipher.doFinal( clearText.getBytes("") );
            
            // Finally, encode the cipher text as a string:
            return new String(Codec.encode(cipherText));
            
        } catch (final Exception e) {
            throw new VelroniaException (e.getClass().getName() + unnamed.G.L("") + e.getMessage(), e);
        }

    }    	
	
    public String decrypt(final String base64CiphertextStr, boolean usePrivateKey) throws  VelroniaException {
        
        try {
            
            final byte[] base64CTBytes = Codec.decode(base64CiphertextStr.toCharArray());

            final Cipher cipher = Cipher.getInstance("RSA");
            
            cipher.init(Cipher.DECRYPT_MODE, usePrivateKey ? privateKey : publicKey);
            
            final byte[] clearTextBytes = cipher.doFinal(base64CTBytes);
            
            return new String(clearTextBytes, "");
            
        } catch (final Exception e) {
            throw new VelroniaException (e.getClass().getName() + unnamed.G.L("") + e.getMessage(), e);
        }
    }	    
	
	/**
	 * <p>Method loadPublicKey loads the public key from the input file</p>
	 * @param publicKeyFile
	 * @return the public key, or null on failure
	 */
	public PublicKey loadPublicKey(File publicKeyFile)
	{
	    /*
	     * Read all the public key bytes
	     */
        try {
            final byte[] bytes = FileUtil.readFileBytes(publicKeyFile);
            return parsePublicKey(bytes);
        } catch (final Throwable e){
            errorMessage = e.getMessage();
            lastError = e;    
        } 
	    return null;    	    
	}
	
	/**
	 * <p>Method loadPrivateKey loads the private key from the input file</p>
	 * 
	 * @param privateKeyFile
	 * @return the private key, or null on failure
	 */
	public PrivateKey loadPrivateKey(File privateKeyFile)
	{
	    /*
	     * Read all the private key bytes
	     */
        try 
        {
            final byte[] bytes = FileUtil.readFileBytes(privateKeyFile);
            return parsePrivateKey(bytes);
        } catch (final Throwable e){
            errorMessage = e.getMessage();
            lastError = e;    
        } 
	    return null;
	}
	
	public PublicKey parsePublicKey(byte[] keyBytes)
	{
        try 
        {
            /*
             * Generate KeySpec object to generate or obtain a key
             */
            final X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(keyBytes);
            
            /*
             * KeyFactory is used to convert keys (opaque crypto keys of type Key)
             *   i. into key specifications (transparent representations of the underlying key material)
             *   ii. and vice versa
             */
            final KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            
            /*
             * go back from
             *    specification of the key material that constitutes a public or private key
             * to an Key object
             */
            return keyFactory.generatePublic(x509EncodedKeySpec);
            
        } catch (final Throwable e){
            errorMessage = e.getMessage();
            lastError = e;    
        }
    	return null;
	}
	
    public PrivateKey parsePrivateKey(final byte[] keyBytes)
    {
        try 
        {
            /*
             * 
             * Generate KeySpec object to generate or obtain a key
             */
            final PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(keyBytes);
           
            /*
             * KeyFactory is used to convert keys (opaque crypto keys of type Key)
             *   i. into key specifications (transparent representations of the underlying key material)
             *   ii. and vice versa
             */
            final KeyFactory keyFactory = KeyFactory.getInstance(algorithm, provider);
           
            /*
             * go back from
             *    specification of the key material that constitutes a public or private key
             * to an Key object
             */
            return keyFactory.generatePrivate(pkcs8EncodedKeySpec);
        } catch (final Throwable e){
            errorMessage = e.getMessage();
            lastError = e;    
        }
        return null;
    }	    
	
        /**
        * <p>Method loadKeyStore reads the keystore with the default key password</p>
        * @param keyStoreFile
        * @param keyStorePassword
        * @return keyStore, or null on failure
        */
        public KeyStore loadKeyStore(File keyStoreFile, String keyStorePassword)
        {
            return loadKeyStoreWithPassword(keyStoreFile, keyStorePassword, unnamed.G.L(""));
        }

        /**
        * <p>Method loadKeyStoreWithPassword reads the keystore and returns it to the caller</p>
        * @param keyStoreFile
        * @param keyStorePassword
        * @param keyPassword Not used
        * @return keyStore, or null on failure
        */
        public KeyStore loadKeyStoreWithPassword(File keyStoreFile, String keyStorePassword, String keyPassword) 
        {
            FileInputStream keyStoreFIS = null;

            /*
             * Read the key store file from the input stream
             */
            try {
                final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStoreFIS =  new FileInputStream(keyStoreFile);
                
                keyStore.load(keyStoreFIS,  keyStorePassword.toCharArray());
                return keyStore;
            } catch (final KeyStoreException e) {
                lastError = e;
                errorMessage = e.getMessage();
                return null;
            } catch (final IOException e) {
                lastError = e;
                errorMessage = e.getMessage();
                return null;
            } catch (final CertificateException e) {
                lastError = e;
                errorMessage = e.getMessage();
                return null;
            } catch (final NoSuchAlgorithmException e) {
                lastError = e;
                errorMessage = e.getMessage();
                return null;
            }finally{
                if(keyStoreFIS != null){
                    try {
                        keyStoreFIS.close();
                    } catch (final IOException e) {
                        // DO NOT PENALIZE
                    }
                }
            }
        }		
	
	/**
	 * <p>Method getCertificate reads the KeyStore to pick the certificate
	 * corresponding to the certificate name (alias provided). The KeyStore is 
	 * assumed to be opened with the correct password</p>
	 * 
	 * @param keyStore The KeyStore instance in use
	 * @param certName The name of the certificate in the key store
	 * @return the certificate, or null on failure
	 */
    public Certificate getCertificate(KeyStore keyStore, String certName)
    {
        try {
            if(!keyStore.isCertificateEntry(certName)){
                errorMessage = unnamed.G.L("") + certName + unnamed.G.L("");
                lastError = null;
                return null;
            }
            
            /*
             * Get the Certificate
             */
            final KeyStore.TrustedCertificateEntry trustCertEntry = (KeyStore.TrustedCertificateEntry) keyStore.getEntry(certName, null);
            if(trustCertEntry == null){
                errorMessage = unnamed.G.L("") + certName;
                return null;
            }

            return trustCertEntry.getTrustedCertificate();
        } catch (final Throwable e){
            errorMessage = e.getMessage();
            lastError = e;    
        }
        return null;
    }	
	
        /**
         * listAliases returns the list of Aliases in the Key store, or null
         * if the key store is null or cannot be read.
         *
         * @param keyStore The KeyStore instance in use
         * @return AliasList
         */
        public Enumeration<String> listAliases(KeyStore keyStore)
        {
            /* Get list of alias */
            if(keyStore == null){
                return null;
            }

            try {
                return keyStore.aliases();
            } catch (final KeyStoreException e) {
                errorMessage = e.getMessage();
                lastError = e;
                return null;
            }
        }	
	
    /**
     * <p>Method getPrivateKey reads the KeyStore to pick the private key
     * corresponding to the certificate/key name (alias provided). The KeyStore is
     * assumed to be opened with the correct password.
     *
     * @param keyStore The KeyStore instance in use
     * @param certName The name of the certificate/Key in the key store
     * @param password The password protecting the key entry, may be null
     * @return Key, or null on failure
     */
    public PrivateKey getPrivateKey(KeyStore keyStore, String certName, String password)
    {
        KeyStore.PasswordProtection passwdProtection = null;
        try 
        {
            if(password != null){
                passwdProtection = new KeyStore.PasswordProtection(password.toCharArray());
            }

            /*
             * Ensure the request is for obtaining a key and not for a certificate
             */
            if(keyStore.isCertificateEntry(certName)){
                errorMessage = unnamed.G.L("") + certName;
                lastError = null;
                return null;
            }

            if(!keyStore.isKeyEntry(certName)){
                errorMessage = unnamed.G.L("") + certName;
                lastError = null;
                return null;
            }

            /*
             * Read the key
             */
            final KeyStore.PrivateKeyEntry keyPairEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(certName, passwdProtection);
            if(keyPairEntry == null){
                errorMessage = unnamed.G.L("") + certName;
                return null;
            }

            /*
             * Return key to the caller
             */
            return keyPairEntry.getPrivateKey();
        } catch (final Throwable e){
            errorMessage = e.getMessage();
            lastError = e;    
        } 
        return null;    
    }	
    
	/**
	 * @return the lastError
	 */
	public Throwable getLastError() {
		return lastError;
	}	
	
	/**
	 * @return the errorMessage
	 */
	public String getErrorMessage() {
		return errorMessage;
	}	
}
