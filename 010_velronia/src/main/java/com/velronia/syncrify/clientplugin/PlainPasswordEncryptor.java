package com.velronia.syncrify.clientplugin;

/**
 * Do nothing. Doesn't encrypt or decrypt the password. 
 */
public class PlainPasswordEncryptor implements IClientPasswordEncryptor {

	@Override
	public String encryptPassword(String password) {
		return password;
	}

	@Override
	public String decryptPassword(String password) {
		return password;
	}


}
