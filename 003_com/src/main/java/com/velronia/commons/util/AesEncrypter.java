package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts. With a password given by the caller (encryptPassword and
 * decryptPassword with two arguments) the text is encrypted for real: AES-128/CBC keyed by the
 * password's SHA-256, a random IV in front, Base64. Stand-in for the V2 scheme, whose built-in key
 * is not part of these sources: the one-argument forms refuse every value, and callers such as
 * PasswordDecoder fall back to the older formats they also read.
 */
public final class AesEncrypter {

	/** The ending that marks a V2 encrypted password. */
	public static final String ENCPWD_SUFFIX_V2 = ":AES2";

	private static final String NO_V2_KEY = "The V2 password key is not available; the value cannot be encrypted or decrypted";

	private AesEncrypter() {
	}

	public static String decryptPassword(String encrypted) throws VelroniaException {
		throw new VelroniaException(NO_V2_KEY);
	}

	public static String encryptPassword(String clear) throws VelroniaException {
		throw new VelroniaException(NO_V2_KEY);
	}

	public static String encryptPassword(String clear, String password) throws VelroniaException {
		try {
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, iv).doFinal(clear.getBytes(StandardCharsets.UTF_8));
			byte[] all = Arrays.copyOf(iv, iv.length + sealed.length);
			System.arraycopy(sealed, 0, all, iv.length, sealed.length);
			return java.util.Base64.getEncoder().encodeToString(all);
		} catch (GeneralSecurityException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public static String decryptPassword(String encrypted, String password) throws VelroniaException {
		try {
			byte[] all = java.util.Base64.getDecoder().decode(encrypted);
			if (all.length <= 16) {
				throw new VelroniaException("Not an encrypted value");
			}
			Cipher c = cipher(Cipher.DECRYPT_MODE, password, Arrays.copyOf(all, 16));
			return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	private static Cipher cipher(int mode, String password, byte[] iv) throws GeneralSecurityException {
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)), 16);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
