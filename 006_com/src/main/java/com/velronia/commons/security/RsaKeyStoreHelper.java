/*
 * Wraps JCA RSA work: reading or generating key files, loading keystores and taking keys or
 * certificates from them, and encrypting or decrypting Base64 text with a held key pair. Most
 * methods return null or false on failure and record the cause in error and errorMessage, which
 * callers read afterwards through getError and getErrorMessage. Those fields hold only the latest
 * failure and are not cleared by a later success. encrypt and decrypt instead throw
 * VelroniaException.
 */
package com.velronia.commons.security;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.Base64Codec;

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

public class RsaKeyStoreHelper {

	/**
	 * Used for the KeyFactory and KeyPairGenerator lookups; encrypt and decrypt ask Cipher for RSA
	 * directly.
	 */
	protected String algorithm;
	private PrivateKey privateKey;
	protected Throwable error;

	protected String errorMessage;
	/**
	 * Passed as the provider name only when decoding or loading private keys and when generating
	 * key pairs; public-key decoding ignores it.
	 */
	protected String provider = "";
	/**
	 * The pair used by encrypt and decrypt is set only by the two-file constructor. With the
	 * no-argument constructor both keys stay null, so those calls end in VelroniaException.
	 */
	private PublicKey publicKey;

	public RsaKeyStoreHelper() {
		algorithm = "RSA";
	}

	/**
	 * Expects the raw X.509 bytes that generateKeyPairFiles writes for the public key.
	 */
	public PublicKey loadPublicKey(File in) {
		try {
			X509EncodedKeySpec pub = new X509EncodedKeySpec(CommonUtil.readBytes(in));
			return KeyFactory.getInstance(algorithm).generatePublic(pub);
		} catch (Throwable e) {
			errorMessage = e.getMessage();
			error = e;
		}
		return null;
	}

	/**
	 * Reverse of encrypt: Base64 text is decoded, decrypted in one block with the chosen key and
	 * turned into a String. Any failure, including a null s, is rethrown as VelroniaException
	 * naming the original exception class.
	 */
	public String decrypt(String s, boolean usePrivateKey) throws VelroniaException {
		Cipher cipher;
		try {
			byte[] b = Base64Codec.decode(s.toCharArray());
			cipher = Cipher.getInstance("RSA");
			if (usePrivateKey) {
				cipher.init(Cipher.DECRYPT_MODE, privateKey);
			} else {
				cipher.init(Cipher.DECRYPT_MODE, publicKey);
			}
			b = cipher.doFinal(b);
			return new String(b, "");
		} catch (Exception e) {
			throw new VelroniaException(e.getClass().getName() + unnamed.I.d("") + e.getMessage(), e);
		}
	}

	public Throwable getError() {
		return error;
	}

	/**
	 * Hook called with each new pair before either file is written; it does nothing here, so
	 * subclasses can override it.
	 */
	protected void onKeyPairGenerated(PrivateKey privateKey, PublicKey publicKey) {
	}

	public PrivateKey decodePrivateKey(byte[] key) {
		try {
			PKCS8EncodedKeySpec prv = new PKCS8EncodedKeySpec(key);
			return KeyFactory.getInstance(algorithm, provider).generatePrivate(prv);
		} catch (Throwable e) {
			errorMessage = e.getMessage();
			error = e;
		}
		return null;
	}

	/**
	 * Returns null both for a null keystore and, through KeyStoreException, for one that was never
	 * loaded.
	 */
	public Enumeration<String> listAliases(KeyStore ks) {
		if (ks == null) {
			return null;
		}
		try {
			return ks.aliases();
		} catch (KeyStoreException e) {
			errorMessage = e.getMessage();
			error = e;
		}
		return null;
	}

	public Certificate getCertificate(KeyStore ks, String alias) {
		KeyStore.TrustedCertificateEntry entry;
		try {
			// Only trusted-certificate entries are accepted. For other aliases errorMessage is set
			// but error is cleared, so callers must check the message.
			if (ks.isCertificateEntry(alias) == false) {
				errorMessage = unnamed.I.d("") + alias + unnamed.I.d("");
				this.error = null;
				return null;
			}

			// No protection parameter is passed because certificate entries carry no password.
			entry = (KeyStore.TrustedCertificateEntry) ks.getEntry(alias, null);
			if (entry == null) {
				errorMessage = unnamed.I.d("") + alias;
				return null;
			}

			return entry.getTrustedCertificate();
		} catch (Throwable e) {
			errorMessage = e.getMessage();
			error = e;
		}
		return null;
	}

	/**
	 * The text's bytes are encrypted in a single RSA block and then Base64-encoded. Input longer
	 * than the key size allows makes doFinal throw, which surfaces as VelroniaException.
	 */
	public String encrypt(String s, boolean usePublicKey) throws VelroniaException {
		Cipher cipher;
		try {
			cipher = Cipher.getInstance("RSA");
			if (usePublicKey) {
				cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);
			} else {
				cipher.init(Cipher.ENCRYPT_MODE, this.privateKey);
			}
			byte b[] = cipher.doFinal(s.getBytes(""));
			return new String(Base64Codec.encode(b));
		} catch (Exception e) {
			throw new VelroniaException(e.getClass().getName() + unnamed.I.d("") + e.getMessage(), e);
		}
	}

	public PublicKey decodePublicKey(byte[] key) {
		try {
			X509EncodedKeySpec bobPubKeySpec = new X509EncodedKeySpec(key);
			return KeyFactory.getInstance(algorithm).generatePublic(bobPubKeySpec);
		} catch (Throwable e) {
			errorMessage = e.getMessage();
			error = e;
		}
		return null;
	}

	public RsaKeyStoreHelper(File publicKeyFile, File privateKeyFile) {
		algorithm = "RSA";
		// The private key loads first, then the public key. If both fail, error and errorMessage
		// describe the public-key failure, and each failed key stays null.
		privateKey = loadPrivateKey(privateKeyFile);
		publicKey = loadPublicKey(publicKeyFile);
	}

	public boolean generateKeyPairFiles(File publicKeyFile, File privateKeyFile, int keySize) {
		try {
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm, provider);
			// the key size comes from a system property; the keySize argument is not used
			int bits = CommonUtil.parseInt(System.getProperty(unnamed.I.d(""), unnamed.I.d("")), 2048);
			keyGen.initialize(bits);
			KeyPair pair = keyGen.generateKeyPair();
			PrivateKey priv = pair.getPrivate();
			PublicKey pub = pair.getPublic();
			onKeyPairGenerated(priv, pub);
			// The public X.509 bytes are written first; if that write fails, the private key file
			// is not written at all.
			if (!CommonUtil.writeBytes(publicKeyFile, pub.getEncoded())) {
				errorMessage = unnamed.I.d("") + publicKeyFile;
				error = null;
				return false;
			}
			if (!CommonUtil.writeBytes(privateKeyFile, priv.getEncoded())) {
				errorMessage = unnamed.I.d("") + privateKeyFile;
				error = null;
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			errorMessage = e.getMessage();
			error = e;
		} catch (InvalidParameterException e) {
			errorMessage = e.getMessage();
			error = e;
		} catch (Throwable e) {
			// Unexpected failures get a message built from the exception class name and its
			// message.
			errorMessage = unnamed.I.d("") + e.getClass().getName() + unnamed.I.d("") + e.getMessage();
			error = e;
		}
		return false;

	}

	public KeyStore loadKeyStore(File in, String password, String type) {
		FileInputStream fi = null;
		try {
			// Opens a keystore of the platform default type. The password must be non-null,
			// because a NullPointerException from toCharArray is not among the caught exceptions
			// and reaches the caller.
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			fi = new FileInputStream(in);
			ks.load(fi, password.toCharArray());
			return ks;
		} catch (KeyStoreException e) {
			error = e;
			errorMessage = e.getMessage();
		} catch (IOException e) {
			error = e;
			errorMessage = e.getMessage();
		} catch (CertificateException e) {
			error = e;
			errorMessage = e.getMessage();
		} catch (NoSuchAlgorithmException e) {
			error = e;
			errorMessage = e.getMessage();
		} finally {
			// The stream is closed on every path, and a failure while closing is ignored.
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	public PrivateKey getPrivateKey(KeyStore ks, String keyAlias, String passwordkeyPassword) {
		KeyStore.PasswordProtection pp = null;
		try {
			// A null key password passes no protection to getEntry.
			if (passwordkeyPassword != null) {
				pp = new KeyStore.PasswordProtection(passwordkeyPassword.toCharArray());
			}
			if (ks.isCertificateEntry(keyAlias)) {
				errorMessage = unnamed.I.d("") + keyAlias;
				error = null;
				return null;
			}
			if (ks.isKeyEntry(keyAlias) == false) {
				errorMessage = unnamed.I.d("") + keyAlias;
				error = null;
				return null;
			}

			// An alias holding a secret key rather than a private key fails this cast; the
			// ClassCastException is caught below and recorded like any other error.
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) ks.getEntry(keyAlias, pp);
			if (entry == null) {
				errorMessage = unnamed.I.d("") + keyAlias;
				return null;
			}

			return entry.getPrivateKey();
		} catch (Throwable e) {
			errorMessage = e.getMessage();
			error = e;
		}
		return null;
	}

	public KeyStore loadKeyStore(File in, String password) {
		// Delegates with a fixed type argument.
		return loadKeyStore(in, password, unnamed.I.d(""));
	}

	public PrivateKey loadPrivateKey(File in) {
		try {
			// Reads the raw PKCS#8 bytes that generateKeyPairFiles writes for the private key.
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(CommonUtil.readBytes(in));
			return KeyFactory.getInstance(algorithm, provider).generatePrivate(spec);
		} catch (Throwable e) {
			errorMessage = e.getMessage();
			error = e;
		}
		return null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
