package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.clientplugin.IClientPasswordEncryptor;
import com.velronia.syncrify.clientplugin.KeyedPasswordEncryptor;
import com.velronia.syncrify.clientplugin.PlainPasswordEncryptor;

import unnamed.StringDecoder;

/**
 * This class is used to encrypt and then decrypt passwords. 
 */
public class PasswordCipher
{
	private static final String EMPTY = "";
	private static final String encryptorClassName = PlainPasswordEncryptor.class.getName( );

	private static PasswordCipher instance = null;

	private IClientPasswordEncryptor encryptor = null;

	/**
	 * Encrypts plain text value
	 * 
	 * @param value A string representing plain text value
	 * @return A string representing encrypted value
	 */
	public String encrypt( String value )
	{
		if( encryptor == null )
			return value;

		return encryptor.encryptPassword( value );
	}

	/**
	 * Decrypt the encrypted value
	 * 
	 * @param value A string representing an encrypted text value
	 * @return A string the decrypted value
	 */
	public String decrypt( String value )
	{
		if( encryptor == null )
			return value;

		return encryptor.decryptPassword( value );
	}

	public static PasswordCipher getInstance( )
	{
		if ( instance == null )
			instance = new PasswordCipher( );
		return instance;
	}

	private PasswordCipher( )
	{
    	String myEncryptorClassName = AppConfig.getInstance( ).getStringValue( StringDecoder.decode( "" ), encryptorClassName );
    	try
		{
        	if( myEncryptorClassName.equals( StringDecoder.decode( "" ) ) ) // Use default
        	{
        		encryptor = new KeyedPasswordEncryptor( );
        	}
        	else
        		encryptor = ( IClientPasswordEncryptor  ) Class.forName( myEncryptorClassName ).newInstance( );

        	if( !myEncryptorClassName.equals( encryptorClassName ) )
        		LoggingFW.log( 20000, this, StringDecoder.decode( "" ) + myEncryptorClassName );
        	else
        		LoggingFW.log( 10000, "", StringDecoder.decode( "" ) + myEncryptorClassName + StringDecoder.decode( "" ) );
		}
		catch ( ClassNotFoundException ex)
		{
			LoggingFW.log( 40000, this, ex.getMessage( ) + StringDecoder.decode( "" ) );
		}
		catch( IllegalAccessException ex )
		{
			LoggingFW.log( 40000, this, ex.getMessage( ) );
		}
		catch( InstantiationException ex )
		{
			LoggingFW.log( 40000, this, ex.getMessage( ) );
		}
	}
}
