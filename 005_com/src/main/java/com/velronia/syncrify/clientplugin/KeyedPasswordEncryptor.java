/*
 * Encrypts and decrypts passwords through AesFileCipher, using a key taken from a system property
 * or, when that property is unset, a key derived by CommonUtil. On a VelroniaException either
 * method logs the message and returns its input unchanged.
 */
package com.velronia.syncrify.clientplugin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.AesFileCipher;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import unnamed.StringDecoder;

/**
 * Encrypts the clear text password, using a key read from a system property,
 * with a built-in default.
 *
 */
@SuppressWarnings("restriction")
public class KeyedPasswordEncryptor implements IClientPasswordEncryptor {


	/**
	 * Read once at class load, so setting the property later has no effect on this class.
	 */
	private static final String passwordKey = System.getProperty(StringDecoder.xorDecode(""),
																 CommonUtil.deriveKey(StringDecoder.xorDecode(""))
																);
	public KeyedPasswordEncryptor() {}



	@Override
	public String decryptPassword(String password) {
		try {
			return AesFileCipher.decryptString(password, passwordKey);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return password;
		}
	}

	@Override
	public String encryptPassword(String password) {
		try {
			return AesFileCipher.encryptString(password, passwordKey);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return password;
		}
	}


}
