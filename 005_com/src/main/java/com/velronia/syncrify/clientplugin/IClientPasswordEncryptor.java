package com.velronia.syncrify.clientplugin;

/**
 * Encrypts and decrypts the passwords the backup server stores for its users. The server picks
 * the implementation by class name from its settings ({@code api.db.PasswordCipher}).
 */
public interface IClientPasswordEncryptor {

	String encryptPassword(String password);

	String decryptPassword(String password);
}
