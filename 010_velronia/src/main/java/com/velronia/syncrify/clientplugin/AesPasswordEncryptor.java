package com.velronia.syncrify.clientplugin;

import com.velronia.commons.util.Base64Codec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesPasswordEncryptor implements IClientPasswordEncryptor {
	private static final String aesKey = "abcdefghijklmnop";	// 16 characters: an AES-128 key

	@Override
	public String encryptPassword(String password) {
		byte[] encryptedBytes = null; 

		if (password == null || password.trim().length() == 0) throw new RuntimeException(unnamed.G.L("")); 

		try {
			// build the AES secret key from the fixed key
			SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(""), "AES");

			// get the cipher algorithm for AES
			Cipher rijndaelCipher = Cipher.getInstance(unnamed.G.L(""));

			// initialize the cipher for encrypt mode
			rijndaelCipher.init(Cipher.ENCRYPT_MODE, skeySpec);

			// encrypt the message
			encryptedBytes = rijndaelCipher.doFinal(password.getBytes(""));
		} catch (Exception e) {
			// print the error and return the input unchanged
			System.out.println(unnamed.G.L("") + e.getMessage());
			return password;
		}
		return new String(Base64Codec.encode(encryptedBytes));
	}

	@Override
	public String decryptPassword(String encrypted) {
		byte[] ciphertext = null;

		if (encrypted == null || encrypted.trim().length() == 0) throw new RuntimeException(unnamed.G.L("")); 

		try {
			// build the AES secret key from the fixed key
			SecretKeySpec skeySpec = new SecretKeySpec(aesKey.getBytes(""), "AES");
			// get the cipher algorithm for AES 
			Cipher rijndaelCipher = Cipher.getInstance(unnamed.G.L(""));
			// initialze the cipher for decrypt mode
			rijndaelCipher.init(Cipher.DECRYPT_MODE, skeySpec);
			// decrypt the message
			ciphertext = rijndaelCipher.doFinal(Base64Codec.decode(encrypted.toCharArray()));
		} catch (Exception e) {
			// print the error and return the input unchanged
			System.out.println(unnamed.G.L("") + e.getMessage());
			return encrypted;
		}
		return new String(ciphertext);
	}
}
