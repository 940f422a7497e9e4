package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.clientplugin.IClientPasswordEncryptor;
import com.velronia.syncrify.clientplugin.PlainPasswordEncryptor;
import com.velronia.syncrify.clientplugin.PropertyPasswordEncryptor;

import unnamed.StringDecoder;

/**
 * This class is responsible for encrypting a plain text password and decrypting
 * an encrypted password, both through one instance of
 * {@link IClientPasswordEncryptor}
 * (<code>encryptor</code> in the code below) that it creates during its
 * instantiation
 */
public class PasswordCipher
{
  private static final String        encryptorClassName = PlainPasswordEncryptor.class.getName();
  private static PasswordCipher      instance           = null;
  private        IClientPasswordEncryptor encryptor          = null;
  
  private static final String EMPTY_VALUE="";
	
  private PasswordCipher()
  {
		final AppConfig config = AppConfig.getInstance();
		final String encryptorName = config.getStringValue(StringDecoder.decode(""),
				encryptorClassName);

		String realEncryptorName = null;

		try
		{
			if (encryptorName.equals(StringDecoder.decode("")))
			{
				realEncryptorName = encryptorName;
				encryptor = new PropertyPasswordEncryptor();
			}
			else
			{
			  Class<?> encryptorCls = Class.forName(encryptorName);
			  
				encryptor = (IClientPasswordEncryptor) encryptorCls.newInstance();
				realEncryptorName = encryptorName;
			}
			
			if (!realEncryptorName.equals(encryptorClassName))
			{
				LoggingFW.log(20000, this, StringDecoder.decode("") + encryptorName);
			}
			else
			{
				LoggingFW.log(10000, "", StringDecoder.decode("") + encryptorName + StringDecoder.decode(""));
			}
		}
		catch (ClassNotFoundException e)
		{
			LoggingFW.log(40000, this, e.getMessage() + StringDecoder.decode(""));
		}
		catch (IllegalAccessException e)
		{
			LoggingFW.log(40000, this, e.getMessage());
		}
		catch (InstantiationException e)
		{
			LoggingFW.log(40000, this, e.getMessage());
		}
	}
	/**
	 * Encrypts the given plain text password and returns it
	 */
	public String encrypt(final String password)
	{
		if (encryptor == null)
			return password;

		return encryptor.encryptPassword(password);
	}
	
	/**
	 * Decrypts the given password and returns it
	 */
	public String decrypt(final String password)
	{
		if (encryptor == null)
			return password;

		return encryptor.decryptPassword(password);
	}
	
	public static PasswordCipher getInstance ()
	{
		if (instance == null)
			instance = new PasswordCipher();
		return instance;
	}
}
