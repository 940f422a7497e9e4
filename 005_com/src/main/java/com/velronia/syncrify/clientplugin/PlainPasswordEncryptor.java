/*
 * Passes passwords through unchanged in both directions, applying no encryption at all.
 */
package com.velronia.syncrify.clientplugin;

public class PlainPasswordEncryptor implements IClientPasswordEncryptor {




	@Override
	public String encryptPassword(String key) {
		return key;
	}

	@Override
	public String decryptPassword(String key) {
		return key;
	}
}
