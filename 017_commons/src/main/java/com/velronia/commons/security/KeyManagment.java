package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64;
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

/** Convenience class to help you go through the hassle of dealing with public key infrastructure. */
public class KeyManagment {
	/* Error Message */
	protected String lastError;
	/* Exception */
	protected Throwable lastException;
	/* Provider is the publisher of the cryptographic algo */
	protected String KEY_PROVIDER  = "SunRsaSign";
	/* RSA is an algorithm */
	protected String KEY_ALGORITHM = "RSA";
	/* Keys used for encryption/decryption of text */
	private   PrivateKey privKey;
	private   PublicKey pubKey;

	public KeyManagment() {

	}
	/** Use when you plan to do encryption/decryption of text */
	public KeyManagment(File pubKeyFile, File privKeyFile) {
		// A failed read leaves that key null and records lastError. The constructor itself never
		// throws; encryptText and decryptText then fail with VelroniaException.
		privKey = readPrivateKeyFromFile(privKeyFile);
		pubKey  = readPublicKeyFromFile(pubKeyFile);
	}
	
	/**
	 * This generates an RSA pair, hands it to setKeys, and writes both files. On any failure it
	 * returns false with lastError set. The public file may already be written when saving the
	 * private key fails.
	 */
	public boolean createPublicPrivateKey(File pubKeyFile, File privKeyFile, int keySize) {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALGORITHM, KEY_PROVIDER);
			// The key size is read from the system property xeams.dkim.key.size, with 2048 when it
			// is unset.
			int dkimKeySize = TGlob.strToInt(System.getProperty("xeams.dkim.key.size", "2048"), 2048);
			keyGen.initialize(dkimKeySize);
			KeyPair pair = keyGen.generateKeyPair();
			PrivateKey priv = pair.getPrivate();
			PublicKey pub = pair.getPublic();
			setKeys(priv, pub);
			// The files hold the raw getEncoded bytes: X.509 for the public key and PKCS#8 for the
			// private key. These match the specs the read methods expect.
			if ( !TGlob.saveBytesToFile(pubKeyFile, pub.getEncoded()) ) {
				lastError = "Unable to public key to " + pubKeyFile;
				lastException = null; 
				return false;
			}
			if ( !TGlob.saveBytesToFile(privKeyFile, priv.getEncoded()) ) {
				lastError = "Unable to save private key to " + privKeyFile;
				lastException = null; 
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			this.lastError = e.getMessage();
			lastException = e; 
			return false;
		} catch (InvalidParameterException ipe) {
			this.lastError = ipe.getMessage();
			lastException = ipe; 
			return false;
		} catch (Throwable t ) {
			this.lastError  = "Generic Exception. " + t.getClass().getName() + ". " + t.getMessage();
			lastException = t; 
			return false;
		}
	}
	/** Helps you decrypt a string. Helps with encrypted passwords
	 * @param msg base64 encoded text you want decrypted
	 * @param reverse If you encrypted with public key - decrypt with private. If you encrypted with private key - decrypt with public.
	 * @return decrypted text
	 */
	public String decryptText(String msg, boolean reverse) throws VelroniaException {
		// The reverse value must match the one given to encryptText. true pairs public-key
		// encryption with private-key decryption; false pairs the private key with the public key.
		try {
			byte[] bytes = Base64.decode(msg.toCharArray());
			// "RSA" with the default provider means RSA/ECB/PKCS1Padding, so a 2048-bit key gives
			// 256 bytes of ciphertext.
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.DECRYPT_MODE, reverse ? this.privKey : this.pubKey);
			byte[] decrypted = cipher.doFinal(bytes);
			// The bytes are decoded as UTF-8, matching the encoding used in encryptText.
			return new String(decrypted, "UTF-8");
		} catch (Exception e ) {
			throw new VelroniaException( e.getClass().getName() + " exception raised while encrypting. " + e.getMessage(), e);
		}
	}
	
	/** Helps you encrypt a string. Helps with encrypting passwords
	 * @param msg to be encrypted
	 * @param reverse when set to true will encrypt with public key. Otherwise private key is used.
	 * @return String with base64 encryption
	 *
	 */
	public String encryptText(String msg, boolean reverse) throws VelroniaException {
		try {
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, reverse ? this.pubKey : this.privKey );
			// With PKCS#1 padding and a 2048-bit key, the UTF-8 input may be at most 245 bytes.
			// Longer text fails and is thrown as VelroniaException.
			byte[] encrypted = cipher.doFinal(msg.getBytes("UTF-8"));
			return new String(Base64.encode( encrypted ));
		} catch (Exception e ) {
			throw new VelroniaException( e.getClass().getName() + " exception raised while encrypting. " + e.getMessage(), e);
		} 
	}	
	/**
	 * A null store returns null without setting lastError. A store that was never loaded also
	 * returns null, with lastError set.
	 */
	public Enumeration<String> getAliases(KeyStore store) {
		if ( store == null ) {
			return null;
		}
		try {
			return store.aliases();
		} catch (KeyStoreException e) {
			lastError = e.getMessage();
			lastException = e;
			return null;
		}
	}
	/** Returns the trusted certificate for the specified alias. First the method checks to ensure
	 * the alias refers to a certificate and not to a private key.
	 * @param theStore Keystore to operate on
	 * @param alias Alias to lookup
	 * @return null on failure, certificate on success 
	 */
	public Certificate getCertificate(KeyStore theStore, String alias) {
		try {
			// Only trusted certificate entries qualify. The certificate inside a private key entry
			// is not returned here.
			if ( !theStore.isCertificateEntry(alias) ) {
				this.lastError = "Alias " + alias + " does not refer to a certificate entry";
				lastException = null;
				return null;
			}
			
			// Certificate entries need no protection parameter, so null is passed.
			KeyStore.TrustedCertificateEntry pkEntry = (KeyStore.TrustedCertificateEntry) theStore.getEntry(alias, null);
			if (pkEntry == null) {
				lastError = "No private key found for " + alias;
				return null;
			}
			Certificate  theCert = pkEntry.getTrustedCertificate();
			return theCert;
		} catch ( Throwable e ) {
			lastError= e.getMessage();
			lastException = e;
			return null;
		}
	}
	public String getLastError() {
		return lastError;
	}

	public Throwable getLastException() {
		return lastException;
	}

	/** Returns the private key identified by the specified alias. No public key information
	 * is returned.
	 * @param theStore Keystore to operate on
	 * @param alias Alias to lookup
	 * @param password Password for the certificate. It is possible for the cert to be protected. If there is no password, pass null.
	 * @return null on failure, privateKey on success.
	 */
	public PrivateKey getPrivateKey(KeyStore theStore, String alias, String password) {
		// protParam stays null when no password is given.
		KeyStore.ProtectionParameter protParam = null;
		try {
			if ( password != null ) {
				protParam = new KeyStore.PasswordProtection( password.toCharArray() );
			}
			
			// A certificate entry is rejected first to give a clearer message. A key entry holding
			// a secret key passes isKeyEntry, and the cast below then throws; that is caught and
			// returns null.
			if ( theStore.isCertificateEntry(alias) ) {
				lastError = "A certificate found without a private key for " + alias;
				lastException = null;
				return null;
			}
			if ( !theStore.isKeyEntry(alias)) {
				lastError = "No private key found. Alias: " + alias;
				lastException = null;
				return null;
			}
			KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) theStore.getEntry(alias, protParam);
			if (pkEntry == null) {
				lastError = "No private key found for " + alias;
				return null;
			}
			PrivateKey pk = pkEntry.getPrivateKey();
			return pk;
		} catch ( Throwable e ) {
			lastError= e.getMessage();
			lastException = e;
			return null;
		}
	}

	/** Read a keystore file - assumes keystore to be of JKS type
	 * @param keyStoreFile the keystore file
	 * @param password Password for the keystore (not the individual certificate)
	 * @return null on failure, store on success
	 */
	public KeyStore readKeyStore(File keyStoreFile, String password) {
		return readKeyStore(keyStoreFile, password, "jks"); // Assuming JKS store
	}
	/** Read a keystore
	 * @param keyStoreFile the keystore file
	 * @param password Password for the keystore (not the individual certificate)
	 * @param keyStoreType Type of the keystore. JKS, PKCS#12 etc. The default type is used when null.
	 * @return null on failure, store on success
	 */
	public KeyStore readKeyStore(File keyStoreFile, String password, String keyStoreType) {
		FileInputStream fis = null;
		try {
			// A null type falls back to KeyStore.getDefaultType().
			KeyStore keyStore = KeyStore.getInstance(keyStoreType != null ? keyStoreType : KeyStore.getDefaultType());
			fis = new FileInputStream(keyStoreFile);
			keyStore.load(fis, password.toCharArray());
			return keyStore;

		} catch (KeyStoreException e) {
			lastException = e;
			lastError = e.getMessage();
			return null;
		} catch (IOException e) {
			lastException = e;
			lastError = e.getMessage();
			return null;
		} catch (CertificateException e) {
			lastException = e;
			lastError = e.getMessage();
			return null;
		} catch (NoSuchAlgorithmException e) {
			lastException = e;
			lastError = e.getMessage();
			return null;
		} finally {
			// The stream is always closed. Errors on close are ignored because the result is
			// already decided.
			try {
				if ( fis != null ) {
					fis.close();
				}
			} catch (IOException e) { }
		}
	}
	/** Read private key from a byte array
	 * @param keyBytes byte array from which we'd extract key
	 * @return null on failure, key on success */
	public PrivateKey readPrivateKeyFromFile(byte[] keyBytes) {
		
		try {
			// Private keys are parsed with the SunRsaSign provider, while public keys use whatever
			// provider offers RSA.
			KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM, KEY_PROVIDER);
			return factory.generatePrivate( new PKCS8EncodedKeySpec(keyBytes) );
			
		} catch ( Throwable e )	{
			lastError = e.getMessage();
			lastException = e;
			return null;
		}
	}
	/** Read private key from a file
	 * @param keyFile file from which we'd extract key
	 * @return null on failure, key on success  */
	public PrivateKey readPrivateKeyFromFile(File keyFile) {
		try {
			// File read errors are recorded the same way as parse errors.
			byte[] keyBytes = TGlob.readFileToBytes(keyFile);
			return readPrivateKeyFromFile(keyBytes);
		} catch ( Throwable e )	{
			lastError = e.getMessage();
			lastException = e;
			return null;
		}
	}
	/** Read public key from a byte array
	 * @param keyBytes byte array from which we'd extract key
	 * @return null on failure, key on success */
	public PublicKey readPublicKeyFromFile(byte[] keyBytes) {
		try {
		    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
		    //Keyfactory object that can be used to create private and pulic keys
		    KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM);
		    //Generate public Key object from Key Spec
		    return factory.generatePublic(keySpec);
		} catch ( Throwable e )	{
			lastError = e.getMessage();
			lastException = e;
			return null;
		}
	}
	/** Read public key from a file
	 * @param keyFile file from which we'd extract key
	 * @return null on failure, key on success  */
	public PublicKey readPublicKeyFromFile(File keyFile) {
		try {
			byte[] keyBytes = TGlob.readFileToBytes(keyFile);
			return readPublicKeyFromFile(keyBytes);
		} catch ( Throwable e )	{
			lastError = e.getMessage();
			lastException = e;
			return null;
		}
	}
	/**
	 * createPublicPrivateKey calls this with each new pair. It does nothing here, and subclasses
	 * may override it to keep the keys.
	 */
	protected void setKeys(PrivateKey priv, PublicKey pub) {
		
	}
}
