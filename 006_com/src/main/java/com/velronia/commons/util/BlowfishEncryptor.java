/*
 * Encrypts one file into another with Blowfish and can also write a freshly generated random
 * Blowfish key to a file. main calls encryptFile with fixed arguments, which builds the key from
 * the password through toKey and then streams the source through a CipherOutputStream in transfer.
 * generateKeyFile is static and independent of that path.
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

import unnamed.StringDecoder;

public class BlowfishEncryptor {
	private static final String ALGORITHM       	= "Blowfish";  //$NON-NLS-1$

	// Source name used when logging from static methods
	private static final String LOG_SOURCE 			= "com.velronia.commons.util.Nb";  //$NON-NLS-1$
	

	/**
	 * The password's bytes in the platform default charset become the raw key, so the same
	 * password gives the same key only where that charset matches.
	 */
	private SecretKey toKey(String key) {
		return new SecretKeySpec(key.getBytes(), ALGORITHM);
	}
	
	private void encryptFile(File srcFile, File dstFile, String plainTextPassword) {
		byte[] rawKey = toKey(plainTextPassword).getEncoded();
		// Rewraps the encoded bytes into an equivalent key; a transformation with no mode or
		// padding given uses the provider's defaults.
		SecretKeySpec key = new SecretKeySpec(rawKey, ALGORITHM);

		try {
			Cipher enCypher = Cipher.getInstance(ALGORITHM);
			enCypher.init(Cipher.ENCRYPT_MODE, key);

			InputStream is = new BufferedInputStream(new FileInputStream(srcFile));
			OutputStream os = new BufferedOutputStream(new FileOutputStream(dstFile));
			
			transfer(enCypher, is, os);
			System.out.println(StringDecoder.decode(""));  //$NON-NLS-1$
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		BlowfishEncryptor enc = new BlowfishEncryptor();
		enc.encryptFile(new File(StringDecoder.decode("")), new File(StringDecoder.decode("")), StringDecoder.decode(""));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
	
	/**
	 * Method which does the actual work of encoding and writing out the data.
	 * @param pEncipher any cipher, initialized with the key
	 * @param pInputStream data in
	 * @param pOutputStream data encoded
	 */
	public void transfer(Cipher pEncipher, InputStream pInputStream, OutputStream pOutputStream) {
		byte[] mBuffer = new byte[1024];
		try {
			OutputStream mCipherOutputStream = new CipherOutputStream(pOutputStream, pEncipher);
			int i;
			// read returns -1 only at end of stream; a read of 0 bytes just writes nothing and the
			// loop goes on.
			while ( (i=pInputStream.read(mBuffer)) >= 0) {
				mCipherOutputStream.write(mBuffer, 0, i);
			}
			// Closing is required: it finishes the cipher, writing the last block and its padding,
			// and also closes pOutputStream, so the output would be cut short without it.
			mCipherOutputStream.close();
		} catch (IOException pIOEx) {
		}
	}

	public static boolean generateKeyFile (File file) {
		try {
			KeyGenerator kgen = KeyGenerator.getInstance(ALGORITHM);
			SecretKey skey = kgen.generateKey();
			// The result comes from FileUtil.writeBytes; false is returned after logging when no
			// Blowfish provider exists.
			return FileUtil.writeBytes(file, skey.getEncoded());  
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log (40000, LOG_SOURCE, StringDecoder.decode(""));  //$NON-NLS-1$
		}
		return false;
	}
}
