package com.velronia.syncrify.clientplugin;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.EncryptionUtil;
import com.velronia.commons.util.KeyUtil;
import com.velronia.commons.util.logging.LoggingFW;

/**
 * An implementation that uses a key taken from a system property to encrypt
 * and decrypt passwords.
 */
public class PropertyPasswordEncryptor implements IClientPasswordEncryptor {
	
	/** The key used to perform encryption and decryption **/
	private static final String encryptionKey = System.getProperty(unnamed.G.L(""), KeyUtil.deriveKey(unnamed.G.L("")));

	@Override
	public String encryptPassword(String password) {
		try {
			return EncryptionUtil.encrypt(password, encryptionKey);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		return password;
	}

	@Override
	public String decryptPassword(String password) {
		try {
			return EncryptionUtil.decrypt(password, encryptionKey);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		
		return password;
	}

	

}
