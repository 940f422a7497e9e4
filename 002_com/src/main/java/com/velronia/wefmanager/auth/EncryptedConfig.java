package com.velronia.wefmanager.auth;

import com.velronia.util.FileEncryptor;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.util.NetworkUtils;
import com.velronia.sradef.settings.ServerConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Properties;

import unnamed.StringDecoder;

/**
 * This class generates an encryption key the first time it is needed. The encryption key is stored
 * in an encrypted file in the home directory.
 *
 */
public class EncryptedConfig
{
	private String encryptionKey;
	private static final String ENCRYPTION_KEY_PROP = "encryptionKey";
	private static final String CREATION_DATE_PROP = "creationDate";
	private boolean loaded;
	private long creationDate;
	private static final String HOST_NAME_PROP = "hostName";
	private static final String storeKey;
	private static EncryptedConfig instance = null;
	private String hostName;

	static
	{
		storeKey = FileUtils.scramble( StringDecoder.decode( "" ) );
	}


	public void setCreationDate( long creationDate )
	{
		this.creationDate = creationDate;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public String getEncryptionKey()
	{
		if ( encryptionKey == null || encryptionKey.isEmpty() )
		{
			LoggingFW.log( 40000, this, StringDecoder.decode( "" ) );
		}
		return encryptionKey;
	}

	public File getConfigFile()
	{
		return new File( ServerConfig.getInstance().getHomeDirectoryPath(), StringDecoder.decode( "" ) );
	}


	/**
	 * @return the host name stored in the config file
	 */

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName( String hostName )
	{
		this.hostName = hostName;
	}

	private EncryptedConfig()
	{
		loadConfig();
	}


	private String generateEncryptionKey()
	{
		// Replace every '1' in the random text with '2'
		String randomText = FileUtils.randomString( 16 );
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < randomText.length(); i++ )
		{
			if ( randomText.charAt( i ) == '1' )
				sb.append( '2' );
			else
				sb.append( randomText.charAt( i ) );
		}
		return sb.toString();
	}

	public static EncryptedConfig getInstance()
	{
		if ( instance == null )
			instance = new EncryptedConfig();
		return instance;
	}


	private void loadConfig()
	{
		try
		{
			String config = readConfigText();
			if ( config == null || config.isEmpty() )
			{
				AlertManager.getInstance().sendStatusReport();
				return;
			}

			Properties props = new Properties();
			props.loadFromXML( FileUtils.toInputStream( config ) );
			this.encryptionKey = props.getProperty( ENCRYPTION_KEY_PROP );
			this.creationDate = Long.parseLong( props.getProperty( CREATION_DATE_PROP ) );
			this.hostName = props.getProperty( HOST_NAME_PROP );
			loaded = true;
		}
		catch ( Exception ex )
		{
			LoggingFW.log( 50000, this,
					new StringBuilder( StringDecoder.decode( "" ) ).append( ex.getMessage() ).toString() );
		}
	}


	/**
	 * Creates a new encrypted config file holding a fresh encryption key.
	 *
	 * @param file the file to write
	 */
	private void saveConfig( File file )
	{
		Properties prop = new Properties();
		prop.put( ENCRYPTION_KEY_PROP, generateEncryptionKey() );
		prop.put( CREATION_DATE_PROP, "" + System.currentTimeMillis() );

		// Host name of the machine that created the file
		prop.put( HOST_NAME_PROP, new StringBuilder( getLocalHostName() ).toString() );
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try
		{
			prop.storeToXML( bout, StringDecoder.decode( "" ), "UTF-8" );
			String xml = bout.toString( "UTF-8" );
			FileUtils.writeFile( file, FileEncryptor.encryptWithKey( xml, storeKey ) );

			LoggingFW.log( 20000, this, new StringBuilder( StringDecoder.decode( "" ) ).append( file ).toString() );

			AlertManager.getInstance().sendSystemInfo();
		}
		catch ( Exception ex )
		{
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode( "" ) ).append( ex.getMessage() ).toString() );
		}
	}

	public long getCreationDate()
	{
		return creationDate;
	}

	/**
	 * Reads the config file, creating it first if it is missing, and returns its decrypted text
	 * without parsing it.
	 *
	 * @return the decrypted configuration text, or an empty string on failure
	 */
	public String readConfigText()
	{
		File file = getConfigFile();
		if ( file.exists() == false )
			saveConfig( file );

		if ( file.exists() == false )
		{
			LoggingFW.log( 50000, this, StringDecoder.decode( "" ) );
			return "";
		}
		try
		{
			String encrypted = FileUtils.readText( file ); // load the file as is
			return FileEncryptor.decryptWithKey( encrypted, storeKey ); // decrypt it and return it.
		}
		catch ( Exception ex )
		{
			LoggingFW.log( 40000, this, new StringBuilder( StringDecoder.decode( "" ) ).append( ex.getMessage() ).toString() );
			return "";
		}
	}

	private String getLocalHostName()
	{
		String hn = NetworkUtils.getLocalHostName();
		if ( hn == null || hn.isEmpty() )
			hn = StringDecoder.decode( "" );
		return hn;
	}

	public void setEncryptionKey( String encryptionKey )
	{
		this.encryptionKey = encryptionKey;
	}
}
