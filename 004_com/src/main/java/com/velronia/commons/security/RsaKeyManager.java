package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Base64FileUtils;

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

public class RsaKeyManager {
	
	// Usage: See test case: KeyStoreTest.java

	// A Java keystore is used to store both keys and certificates. 
	
	// A keystore entry identified by alias is created for each key and it's certificate chain. 
	
	// A keystore entry identified by alias is also created for each trusted certificate. 
	
	// It is possible to store different types of keystore entries under same alias.
	
	protected String provider = "";
	protected String algorithm = "RSA";
	
	/**
	 * Generate a pair of keys, one private and other public.
	 * @param publicKeyFile
	 * @param privateKeyFile
	 * @param keySize Requested bit length of the keys. The size actually used comes from a system property and defaults to 2048.
	 * @return True if both keys were generated and saved, else false. The exact error can be had using the getLastError() method
	 */
	public boolean generateKeyPair(File publicKeyFile, File privateKeyFile, int keySize) {
		try {
	          // Get an instance of the RSA key generator (Creating public private key pair)
			  KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm, provider);

	          // Initialize the key generator (for the length of the keys
	          kpg.initialize( TGlob.strToInt( System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), 2048));
	          
	          // Generate the key pair
	          KeyPair keyPair = kpg.generateKeyPair();
	          PrivateKey privateKey = keyPair.getPrivate();
	          PublicKey publicKey = keyPair.getPublic();
	          
	          onKeyPairGenerated(privateKey, publicKey);
	          
	
	          // Save the key pair
	          if(!TGlob.saveBytesToFile(publicKeyFile, publicKey.getEncoded())){
	        	  lastError = StringDecoder.decode("") + publicKeyFile;
	        	  lastException = null;
	        	  return false;
	          }
	          if(!TGlob.saveBytesToFile(privateKeyFile, privateKey.getEncoded())){
	        	  lastError = StringDecoder.decode("") + privateKeyFile;
	        	  lastException = null;
	        	  return false;
	          }
	          return true;
		} catch (NoSuchAlgorithmException e) {
			this.lastError = e.getMessage();
			this.lastException = e;
		} catch (InvalidParameterException e) {
			this.lastError = e.getMessage();
			this.lastException = e;
		} catch (Throwable e) {
			this.lastError = StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("") + e.getMessage();
			this.lastException = e;
		}
		return false; 
   }

	
    protected void onKeyPairGenerated(PrivateKey privateKey, PublicKey publicKey) {		
	}

    public PrivateKey readPrivateKey(File privateKeyFile){
    	try {
			return parsePrivateKey(TGlob.readFileToBytes(privateKeyFile));
		} catch (Throwable e) {
			this.lastError = e.getMessage();
			this.lastException = e;
		}
    	return null; 
    }
    
    public PrivateKey parsePrivateKey(byte[] keyBytes) {
    	try {
	          // Read the private key
	          KeyFactory kf = KeyFactory.getInstance(algorithm, provider);
	          PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(keyBytes);
	          return kf.generatePrivate(privateKeySpec);
		} catch (Throwable e) {
			this.lastError = e.getMessage();
			this.lastException = e;
		}
    	return null; 
	}

    public PublicKey readPublicKey(File publicKeyFile){
    	try {
			return parsePublicKey(TGlob.readFileToBytes(publicKeyFile));
		} catch (Throwable e) {
			this.lastError = e.getMessage();
			this.lastException = e;
		}
    	return null; 
    }

	public PublicKey parsePublicKey(byte[] keyBytes){
		try {
	          // Read the public key
	          X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(keyBytes);
	          KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
	          return keyFactory.generatePublic(publicKeySpec);
		} catch (Throwable e) {
			this.lastError = e.getMessage();
			this.lastException = e;
		}
    	return null; 
	}

	private PublicKey publicKey;
	private PrivateKey privateKey;

	/**
	 * Creates a key manager from given public and private RSA encoded key files
	 * @param publicKeyFile
	 * @param privateKeyFile
	 */
	public RsaKeyManager(File publicKeyFile, File privateKeyFile){
		privateKey = readPrivateKey(privateKeyFile);
		publicKey = readPublicKey(publicKeyFile);
	}
	
	protected Throwable lastException;
	protected String lastError ;

	public String getLastError() {
		return lastError;
	}

	/**
	 * A public or private key can be used for encryption.
	 * @param plain
	 * @param encryptUsingPublicKey If true use public key else private key 
	 * @return
	 * @throws VelroniaException
	 */
	
	public String encrypt(String plain, boolean encryptUsingPublicKey) throws VelroniaException {
		try {
			// Encrypt the string using the selected key
			byte[] cipherText = null;
			final Cipher cipher = Cipher.getInstance("RSA");
			if (encryptUsingPublicKey) {
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, privateKey);
			}
			cipherText = cipher.doFinal(plain.getBytes(""));
			return new String(Base64FileUtils.encode(cipherText));
		} catch (Exception e) {
			throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	/**
	 * A public or private key can be used for decryption.
	 * @param cipherText Encypted text
	 * @param decryptUsingPrivateKey If true use private key else public key
	 * @return
	 * @throws VelroniaException
	 */
	public String decrypt(String cipherText, boolean decryptUsingPrivateKey) throws VelroniaException {
		try {
			byte[] cipherBytes = Base64FileUtils.decode(cipherText.toCharArray());

			// Decrypt the string using the selected key
			final Cipher cipher = Cipher.getInstance("RSA");
			if (decryptUsingPrivateKey) {
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, publicKey);
			}
			return new String(cipher.doFinal(cipherBytes), "");
		} catch (Exception e) {
			throw new VelroniaException(e.getClass().getName() + StringDecoder.decode("") + e.getMessage(), e);
		}
	}

	public RsaKeyManager(){
		// Blank constructor
	}

	public KeyStore loadKeyStore(File ksFile, String storePassword){
		return loadKeyStore(ksFile, storePassword, StringDecoder.decode(""));
	}
	
	public KeyStore loadKeyStore(File ksFile, String storePassword, String fileFormat){
		KeyStore keyStore = null;
		FileInputStream inStream = null; 
		try {
			// First create and load the key store
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			
			inStream = new FileInputStream(ksFile);
			keyStore.load(inStream, storePassword.toCharArray());
			return keyStore;
		} catch (KeyStoreException ex) {
			this.lastException = ex;
			this.lastError = ex.getMessage();
		} catch (IOException ex) {
			this.lastException = ex;
			this.lastError = ex.getMessage();
		} catch (CertificateException ex) {
			this.lastException = ex;
			this.lastError = ex.getMessage();
		} catch (NoSuchAlgorithmException ex) {
			this.lastException = ex;
			this.lastError = ex.getMessage();
		} finally{
			if(inStream != null){
				try {
					inStream.close();
				} catch (IOException ex) {}
			}
		}
		return null;
	}
	
	/**
	 * List defined aliases from given key store.
	 * @param keystore
	 * @return Set of strings representing alias names
	 */
	public Enumeration<String> listAliases(KeyStore keystore) {
		if(keystore == null) return null;
		try {
			return keystore.aliases();
		} catch (KeyStoreException ex) {
			this.lastError = ex.getMessage();
			this.lastException = ex;
		}
		
		return null;
	}
	
	    /**
	     * Retrieve the private key stored under the given alias.
	     * @param keystore Key store which is already loaded
	     * @param certificateAlias The alias of the certificate
	     * @param certificatePassword The password required for key within the certificate
	     * @return Private key if found else null. The exact error can be had using the getLastError() method
	     */
    
	    public PrivateKey getPrivateKey(KeyStore keystore, String certificateAlias, String certificatePassword){
	    	KeyStore.PasswordProtection param = null;
	        try {
	        	if(certificatePassword != null){
	        		param = new KeyStore.PasswordProtection(certificatePassword.toCharArray());
	        	}
	            if (keystore.isCertificateEntry(certificateAlias)) {
	        		this.lastError = StringDecoder.decode("") + certificateAlias;
	        		this.lastException = null;
	            } else if (keystore.isKeyEntry(certificateAlias)) {
	            	
	            	KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry)keystore.getEntry(certificateAlias, param);
	            	if(pkEntry == null){
	            		this.lastError = StringDecoder.decode("") + certificateAlias;
	            		return null;
	            	}

	            	return pkEntry.getPrivateKey();
	            } else {
	            	this.lastError = StringDecoder.decode("") + certificateAlias;
	            	this.lastException = null;
	            }
	        } catch (Throwable e) {
	        	this.lastError = e.getMessage();
	        	this.lastException = e;
	        }
	        return null;
	    }
	    
	    
	    /**
	     * Retrieve the trusted certificate stored under the given alias.
	     * @param keystore Key store which is already loaded
	     * @param certificateAlias The alias of the certificate
	     * @return Certificate if found else null. The exact error can be had using the getLastError() method
	     */
	    public Certificate getCertificate(KeyStore keystore, String certificateAlias){
	        try {
	            if (!keystore.isCertificateEntry(certificateAlias)) {
	        		this.lastError = StringDecoder.decode("") + certificateAlias + StringDecoder.decode("");
	        		this.lastException = null;
	        		return null;
	            } 
            	KeyStore.TrustedCertificateEntry pkEntry = (KeyStore.TrustedCertificateEntry)keystore.getEntry(certificateAlias, null);
            	if(pkEntry == null){
            		this.lastError = StringDecoder.decode("") + certificateAlias;
            		return null;
            	}
            	Certificate cert = pkEntry.getTrustedCertificate();
            	return cert;
	            
	        } catch (Throwable e) {
	        	this.lastError = e.getMessage();
	        	this.lastException = e;
	        }
	        return null;
	    }

		public Throwable getLastException() {
			return lastException;
		}
	
}
