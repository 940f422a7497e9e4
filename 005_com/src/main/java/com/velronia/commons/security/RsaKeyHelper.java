/*
 * Generates, loads and parses RSA keys, reads keystores, and encrypts or decrypts strings with the
 * keys held in the two key fields. Most methods report failure by returning false or null instead
 * of throwing, and store a message in errorMessage and, where an exception caused it, the cause in
 * lastError. Callers read these afterwards through getErrorMessage and getLastError, and each
 * later failure overwrites them, so they should be read right after the call in question. The
 * two-file constructor fills the key fields that encryptString and decryptString use. Those two
 * methods are the only ones that throw, and they wrap any failure in VelroniaException.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.Base64FileUtil;
import com.velronia.commons.util.CommonUtil;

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

public class RsaKeyHelper {
    
	/**
	 * Set only by the two-file constructor. The boolean argument of encryptString and
	 * decryptString chooses between this key and privateKey.
	 */
	private PublicKey publicKey;
	private PrivateKey privateKey;
	/**
	 * The provider name passed to KeyPairGenerator.getInstance and to the KeyFactory in
	 * parsePrivateKey. parsePublicKey does not pass it.
	 */
	protected String provider = "";
    /**
     * Holds the cause of the latest failure, or null when the failure came from a check and not
     * from an exception.
     */
    protected Throwable lastError;
    /**
     * The algorithm used by the key generator and both key factories. The Cipher calls name RSA
     * directly.
     */
    protected String algorithm = "RSA";
    protected String errorMessage;

    /**
     * Generates a new set of key pairs and saves in the files
     * @param fleKeyPublic The "public.key" file
     * @param fleKeyPrivate The "private.key" key
     * @param keySize Unused; the key size is read from a system property
     * @return <code>true</code> if successful
	 */
	public boolean generateKeyFiles(File fleKeyPublic, File fleKeyPrivate, int keySize) {
		try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(this.algorithm, this.provider);
            // The size comes from a system property parsed by CommonUtil.parseInt, which is given
            // 2048 as its fallback.
            generator.initialize(CommonUtil.parseInt(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), 2048));
            KeyPair keys = generator.generateKeyPair();
            PrivateKey privateKey = keys.getPrivate();
            PublicKey publicKey = keys.getPublic();
            // The hook runs before any file is written, so an override sees the keys even when a
            // later write fails.
            onKeysGenerated(privateKey, publicKey);
                        
            // The public key is written first. If that write fails, the private file is never
            // touched. If the private write fails, the public file stays on disk.
            byte[] b1 = publicKey.getEncoded();
            boolean f1 = CommonUtil.writeFile(fleKeyPublic, b1);
            if (!f1) {
                this.errorMessage = new StringBuilder(StringDecoder.xorDecode("")).append(fleKeyPublic).toString();
                // No exception caused this failure, so lastError is cleared and does not keep a
                // cause from an earlier call.
                this.lastError = null;
                return false;
            } else {
                byte[] b2 = privateKey.getEncoded();
                boolean f2 = CommonUtil.writeFile(fleKeyPrivate, b2);
                if (!f2) {
                    this.errorMessage = new StringBuilder(StringDecoder.xorDecode("")).append(fleKeyPrivate).toString();
                    this.lastError = null;
                    return false;
                } else {
                    return true;
                }
            }
        } catch (NoSuchAlgorithmException nsae) {
            this.errorMessage = nsae.getMessage();
            this.lastError = nsae;
            return false;
        } catch (InvalidParameterException ipe) {
            this.errorMessage = ipe.getMessage();
            this.lastError = ipe;
            return false;
        } catch (Throwable t) {
            this.errorMessage = new StringBuilder(StringDecoder.xorDecode("")).append(t.getClass().getName()).append(StringDecoder.xorDecode("")).append(t.getMessage()).toString();
            this.lastError = t;
            return false;
        }
	}

    /**
     * Empty hook for subclasses. It runs inside generateKeyFiles' try block, so an exception
     * thrown here makes that method return false.
     */
    protected void onKeysGenerated(PrivateKey privateKey, PublicKey publicKey) {
    }

    public String getErrorMessage()
    {
    	return errorMessage;
    }

    /**
     * Expects X.509-encoded bytes, the format PublicKey.getEncoded produces, such as a file
     * written by generateKeyFiles. Returns null on any failure, including null or malformed input.
     */
    public PublicKey parsePublicKey(byte[] publicKeyContent) {
        try {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyContent);
            KeyFactory factory = KeyFactory.getInstance(this.algorithm);
            return factory.generatePublic(spec);
        } catch (Throwable t) {
            this.errorMessage = t.getMessage();
            this.lastError = t;
            return null;
        }
    }
    
    /**
     * Returns null with errorMessage set when the alias names a certificate, names no key, or has
     * no entry. A null password means a null protection parameter is passed to getEntry.
     */
    public PrivateKey getPrivateKey(KeyStore keyStore,String keyAlias, String password) {
        KeyStore.PasswordProtection keyPassword = null;
        try {
            if (password != null) {
                keyPassword = new KeyStore.PasswordProtection(password.toCharArray());
            }

            // the alias must refer to a key
            if(keyStore.isCertificateEntry(keyAlias))
            {
            	errorMessage = new StringBuilder(StringDecoder.xorDecode("")).append(keyAlias).toString();
            	lastError=null;          
            	return null;
            }
            else if(!keyStore.isKeyEntry(keyAlias))
            {
            	errorMessage = new StringBuilder(StringDecoder.xorDecode("")).append(keyAlias).toString();
            	lastError=null;            
            	return null;
            }
            
            // The cast expects a private-key entry. Any other key entry type throws
            // ClassCastException, which the catch below records.
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keyAlias, keyPassword); 
            
            if(keyEntry==null)
            {
            	errorMessage = new StringBuilder(StringDecoder.xorDecode("")).append(keyAlias).toString();
            	return null;
            }
            
            return keyEntry.getPrivateKey();
        } catch (Throwable t) {
            this.errorMessage = t.getMessage();
            this.lastError = t;
            return null;
        }
    }

    /**
     * The private key is loaded first. If both loads fail, errorMessage and lastError describe the
     * public-key failure. A failed load leaves its field null and does not throw.
     */
    public RsaKeyHelper(File fleKeyPublic, File fleKeyPrivate) {
        this.privateKey = this.loadPrivateKey(fleKeyPrivate);
        this.publicKey = this.loadPublicKey(fleKeyPublic);
    }

    /**
     * Loads a keystore
     * @param fleKeyStore The keystore as a file
     * @param password The password
     * @return The keystore object as read from the file
     */
    public KeyStore loadKeyStore(File fleKeyStore, String password) {
        // Delegates with a fixed digest-algorithm string, which loadKeyStoreWithPassword does not
        // read.
        return this.loadKeyStoreWithPassword(fleKeyStore, password, StringDecoder.xorDecode(""));
    }

	/**
	 * Obtains a public certificate from Java key store.
	 *
	 * @param keyStore The loaded key store
	 * @param certificateAlias The alias, that is, the name of the certificate
	 * @return The public certificate object
	 */
	public Certificate getCertificate(KeyStore keyStore, String certificateAlias) {
        try {
            // the alias must refer to a trusted certificate
            if(!keyStore.isCertificateEntry(certificateAlias))
            {
            	errorMessage = new StringBuilder(StringDecoder.xorDecode("")).append(certificateAlias).append(StringDecoder.xorDecode("")).toString();
            	lastError=null;
            	return null;
            }
            
            // A trusted-certificate entry needs no password, so the protection parameter is null.
            KeyStore.TrustedCertificateEntry trustCert = (KeyStore.TrustedCertificateEntry) keyStore.getEntry(certificateAlias, null);            	
            
            if(trustCert==null)
            {
            	errorMessage = new StringBuilder(StringDecoder.xorDecode("")).append(certificateAlias).toString();
            	return null;
            }
            
            return trustCert.getTrustedCertificate();
        } catch (Throwable t) {
            this.errorMessage = t.getMessage();
            this.lastError = t;
            return null;
        }
    }
    
    public PrivateKey parsePrivateKey(byte[] keyBytes) {
        try {
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory factory = KeyFactory.getInstance(this.algorithm, this.provider);
            return factory.generatePrivate(spec);
        } catch (Throwable t) {
            this.errorMessage = t.getMessage();
            this.lastError = t;
            return null;
        }
    }

    /**
     * Uses the platform's default keystore type. The password must not be null: toCharArray would
     * throw a NullPointerException, and none of the catches below handle it.
     */
    public KeyStore loadKeyStoreWithPassword(File fleKeyStore, String password, String digestAlg) {
        FileInputStream in = null;

        KeyStore result;
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            in = new FileInputStream(fleKeyStore);
            ks.load(in, password.toCharArray());
            result = ks;
        } catch (KeyStoreException kse) {
            this.lastError = kse;
            this.errorMessage = kse.getMessage();
            return null;
        } catch (IOException ioe) {
            this.lastError = ioe;
            this.errorMessage = ioe.getMessage();
            return null;
        } catch (CertificateException ce) {
            this.lastError = ce;
            this.errorMessage = ce.getMessage();
            return null;
        } catch (NoSuchAlgorithmException nsae) {
            this.lastError = nsae;
            this.errorMessage = nsae.getMessage();
            return null;
        } finally {
            // The finally block closes the stream on both success and failure. A close error is
            // ignored because the result is already decided.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    ;
                }
            }

        }

        return result;
    }

	/**
	 * Loads a public key from a file
     * @param fleKey The key file
     * @return The PublicKey, or null on failure
	 */
	public PublicKey loadPublicKey(File fleKey) {
        try {
        	// This catch handles read failures. A parse failure has already been recorded by
        	// parsePublicKey, which returns null.
        	return parsePublicKey(CommonUtil.readFile(fleKey));
        } catch (Throwable t) {
            this.errorMessage = t.getMessage();
            this.lastError = t;
            return null;
        }
	}

	/**
	 * Works like loadPublicKey, but for PKCS#8 private-key bytes, the format generateKeyFiles
	 * writes.
	 */
	public PrivateKey loadPrivateKey(File fleKey) {
        try {
			byte[] keyPrivate = CommonUtil.readFile(fleKey);
            return parsePrivateKey(keyPrivate);
        } catch (Throwable t) {
            this.errorMessage = t.getMessage();
            this.lastError = t;
            return null;
        }

	}

    /**
     * Base64-decodes the input and decrypts it with the private key when usePrivateKey is true,
     * otherwise with the public key. It reverses encryptString when that was called with the other
     * key. Any failure, including a null key field or null input, becomes a VelroniaException
     * carrying the cause's class name and message.
     */
    public String decryptString(String encryptedString, boolean usePrivateKey) throws VelroniaException {
		String ret;
        try {
            char[] encryptedChars = encryptedString.toCharArray();
            byte[] encryptedBytes = Base64FileUtil.decodeBase64(encryptedChars);
            Cipher cipher = Cipher.getInstance("RSA");
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, usePrivateKey ? this.privateKey : this.publicKey);
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            ret = new String(decryptedBytes, "");
        } catch (Exception ex) {
            throw new VelroniaException(new StringBuilder(String.valueOf(ex.getClass().getName())).append(StringDecoder.xorDecode("")).append(ex.getMessage()).toString(), ex);
        }

		return ret;
    }

    public String encryptString(String plainText, boolean usePublicKey) throws VelroniaException {
		String ret;
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            // Mode 1 is Cipher.ENCRYPT_MODE. A single doFinal is used, so the plaintext must fit
            // in one RSA block for the key's size.
            cipher.init(1, usePublicKey ? this.publicKey : this.privateKey);
            byte[] plainTextBytes = plainText.getBytes("");
            byte[] encryptedBytes = cipher.doFinal(plainTextBytes);
            // Base64 keeps the ciphertext as text that decryptString can take back.
            ret = new String(Base64FileUtil.encodeBase64(encryptedBytes));
        } catch (Exception ex) {
            throw new VelroniaException(new StringBuilder(String.valueOf(ex.getClass().getName())).append(StringDecoder.xorDecode("")).append(ex.getMessage()).toString(), ex);
        }

        return ret;
    }

	/**
	 * Leaves both key fields null. The keystore and parsing methods still work, but encryptString
	 * and decryptString will throw.
	 */
	public RsaKeyHelper() {
	}

	/**
	 * Returns an enumeration of the aliases in the keystore, that is, the names
	 * of the certificates.
	 *
	 * @param keyStore The loaded keystore
	 * @return The Enumeration of aliases
	 */
	public Enumeration<String> listAliases(KeyStore keyStore) {
		// A null keystore returns null without touching errorMessage or lastError.
		if (keyStore == null) {
			return null;
		}
		try {
			// KeyStore.aliases throws KeyStoreException if the keystore has not been loaded.
			Enumeration<String> aliases = keyStore.aliases();
			return aliases;
        } catch (KeyStoreException kse) {
            this.errorMessage = kse.getMessage();
            this.lastError = kse;
            return null;
		}

	}
    
    
    
    
    /**
     * Returns null when the latest recorded failure did not come from an exception.
     */
    public Throwable getLastError()
    {
    	return lastError;
    }
}
