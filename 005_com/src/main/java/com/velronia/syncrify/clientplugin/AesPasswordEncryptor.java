/*
 * Encrypts and decrypts a password with AES under a fixed built-in key, carrying the ciphertext as
 * Base64 text. Both directions reject null or blank input. If the cipher step throws, they print
 * the error and hand the input back unchanged.
 */
package com.velronia.syncrify.clientplugin;

import com.velronia.commons.util.Base64FileUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StringDecoder;

@SuppressWarnings("restriction")
public class AesPasswordEncryptor implements IClientPasswordEncryptor {


	/**
	 * Shared by both directions, so changing it leaves previously encrypted values undecryptable.
	 */
	private final static String aesKey = "abcdefghijklmnop";


	@Override
	public String encryptPassword(String key) {


		byte[] encryptedKey = null;


		if (key == null || key.trim().length() == 0)
			throw new RuntimeException(StringDecoder.xorDecode(""));

		try {
			SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(""), "AES");
			Cipher cipher = Cipher.getInstance(StringDecoder.xorDecode(""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encryptedKey = cipher.doFinal(key.getBytes(""));
		} catch (Exception e) {
			System.out.println(StringDecoder.xorDecode("") + e.getMessage());
			return key;
		}	
			
		// The ciphertext bytes are Base64-encoded so the result is printable text; decryptPassword
		// reverses this before deciphering.
		return new String(Base64FileUtil.encodeBase64(encryptedKey));
	}

	@Override
	public String decryptPassword(String key) {
		byte[] decryptedKey = null;

		if (key == null || key.trim().length() == 0)
			throw new RuntimeException(StringDecoder.xorDecode(""));
		
		try {

			SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(""), "AES");
			Cipher cipher = Cipher.getInstance(StringDecoder.xorDecode(""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decryptedKey = cipher.doFinal(Base64FileUtil.decodeBase64(key.toCharArray()));
		} catch (Exception e) {
			System.out.println(StringDecoder.xorDecode("") + e.getMessage());
			// On failure the still-encrypted input is returned, so callers cannot tell failure
			// from success by the result alone.
			return key;
		}

		return new String(decryptedKey);
	}
}
