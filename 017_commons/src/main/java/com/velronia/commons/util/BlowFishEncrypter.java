/*
 * Generates Blowfish keys and encrypts file data with Blowfish through the JCE. createNewKey asks
 * a KeyGenerator for a fresh key and returns the result of handing its encoded bytes to
 * TGlob.saveBytesToFile. The private file encrypt turns the password's bytes directly into the
 * key, builds a Cipher in encrypt mode, and passes buffered file streams to the public stream
 * encrypt, which pipes the data through a CipherOutputStream in 1 KB reads.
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

/**
 * BlowFishEncrypter
 *
 * Encrypts the content of files, BUT NOT Folders. Uses Blowfish from the JCE.
 * <ol type=1>
 * <li>Creates secret keys</li>
 * <li>Saves keys to disk</li>
 * <li>Encrypts files</li>
 * </ol>
 *
 */
public class BlowFishEncrypter {

	private static final String LOG_STR = "com.velronia.commons.util.AesEncrypter";
	private static final String CYPHER_ALGO = "Blowfish";


	public static boolean createNewKey(File fileToSave) {

		try {
			SecretKey key = KeyGenerator.getInstance(CYPHER_ALGO).generateKey();
			byte[] keyBytes = key.getEncoded();
			
			return TGlob.saveBytesToFile(fileToSave, keyBytes);
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(40000, LOG_STR, "Unable to find AES algorithm");
		}
		
		// Reached only when the Blowfish algorithm cannot be found, so false here means no key
		// file was written.
		return false;

	}
	
	public static void main(String[] args) throws Exception {
		
		BlowFishEncrypter worker = new BlowFishEncrypter();
		
		worker.encrypt(new File("C:\\temp\\Old.txt"), new File("C:\\temp\\Old1.txt"), "SamplePassword");
		
	}
	

	private void encrypt(File inputFile, File outputFile, String password) {

		
		// The password's bytes in the platform default charset become the key material as they
		// are, with no derivation step, so the same password on the same charset gives the same
		// key.
		SecretKey skey = getKeyGenerator(password);

		byte[] raw = skey.getEncoded();

		SecretKeySpec skeySpec = new SecretKeySpec(raw, CYPHER_ALGO);

		try {
			// Asking for the bare algorithm name leaves the mode and padding to the provider's
			// defaults.
			Cipher cipher = Cipher.getInstance(CYPHER_ALGO);

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(inputFile));
			BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile));

			encrypt(cipher, input, output);

			System.out.println("Done");
			
		} catch (Exception e) {
			e.printStackTrace();
		}


	}
		
	/**
	 * encrypt
	 *
	 * Encrypts everything read from the input stream into the output stream
	 * and closes the output stream.
	 *
	 * @param ecipher
	 * @param in
	 * @param out
	 */
	
	public void encrypt(Cipher ecipher, InputStream in, OutputStream out){

		byte[] buf = new byte[1024];

		try {
			// Wrapping out means that closing it runs the cipher's final step, writing the last
			// padded block, and also closes the wrapped stream.
			out = new CipherOutputStream(out, ecipher);

			int numRead = 0;
			// read returns -1 only at end of stream; a zero-length read writes nothing and the
			// loop goes on.
			while ((numRead = in.read(buf)) >= 0) {
				out.write(buf, 0, numRead);
			}

			out.close();

		} catch (IOException e) {
		}
	}

	private SecretKey getKeyGenerator(String password) {

		return new SecretKeySpec(password.getBytes(), CYPHER_ALGO);
	}

}
