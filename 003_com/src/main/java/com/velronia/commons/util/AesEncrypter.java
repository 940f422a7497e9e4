package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;

/**
 * Stand-in: the AES (V2) password scheme. Its key is not part of these sources, so no V2 value can
 * be decrypted here: decryptPassword refuses every value and callers such as PasswordDecoder fall
 * back to the older formats they also read.
 */
public final class AesEncrypter {

	/** The ending that marks a V2 encrypted password. */
	public static final String ENCPWD_SUFFIX_V2 = ":AES2";

	private AesEncrypter() {
	}

	public static String decryptPassword(String encrypted) throws VelroniaException {
		throw new VelroniaException("The V2 password key is not available; the value cannot be decrypted");
	}
}
