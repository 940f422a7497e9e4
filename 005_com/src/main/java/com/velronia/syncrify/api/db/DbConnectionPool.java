/*
 * Builds one shared database connection pool on first request: it registers a driver loaded
 * through DriverLoader, reads connection settings from AppConfig, and starts a background thread
 * that verifies the pooled connections every five minutes. Static state holds the pool, the number
 * of failed creation attempts and the message of the latest failure. fillToInitialSize marks the
 * current pool as closing and drops it, so the next getInstance call builds a fresh one.
 */
package com.velronia.syncrify.api.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.jdbc.DriverLoader;
import com.velronia.syncrify.jdbc.DriverWrapper;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import unnamed.StringDecoder;

public class DbConnectionPool extends ConnectionPool 
{
    private static final String logTag = "SyncrifyDBPool";
    
	public static DbConnectionPool instance = null;
	boolean keepAlive = true;

	/**
	 * Counts failed pool creations across calls; getInstance stops trying once this reaches 3, and
	 * nothing in this class resets it.
	 */
	private static int failCount = 0 ;
	private static String lastError = null ;

	/**
	 * Set by fillToInitialSize. The keep-alive loop checks it only before each sleep, so that
	 * thread may verify once more and ends up to 300000 ms later.
	 */
	boolean closing = false;

	public static String getLastError( )
	{
		return lastError ;
	}

	/**
	 * Starts a thread that periodically verifies the pooled connections
	 * so that idle connections are kept alive.
	 */
	private void startKeepAliveThread( )
	{
		new Thread( new Runnable( )
		{
			public void run( )
			{
				Thread.currentThread( ).setName( StringDecoder.decode( "" ) );
				do 
				{
					if ( closing )
					{
						return;
					}

					// An interrupt is swallowed, so it only cuts the current wait short and the
					// loop carries on.
					try { Thread.sleep( 300000 );} catch (InterruptedException e) {};

					if( keepAlive ) 
					{
						verifyConnections();
						LoggingFW.log( 10000, "", StringDecoder.decode( "" ) );
					}
				} while( true );
			}
		}).start();
	}

	private static void registerDriver( )
	{
		// With no loaded driver nothing is registered, yet pool creation still goes ahead;
		// registration errors below are only logged and are not counted as failures.
		if ( DriverLoader.getInstance( ).getDriverCount( ) <= 0 )
			return;

		try 
		{
			Driver driver = null ;
			Class driverClass = DriverLoader.getInstance( ).getDriverClass( AppConfig.getInstance( ).getStringValue( "syncdbDriverClass" ) ) ;

		    driver = (Driver) driverClass.newInstance( ) ;
		    DriverManager.registerDriver( new DriverWrapper( driver ) ) ;
		    
			LoggingFW.log( 10000, logTag, StringDecoder.decode( "" ) ) ;
		}
		catch( SQLException se )
		{
			LoggingFW.log( 40000, logTag, StringDecoder.decode( "" ) + se.getMessage( ), se ) ;
		}
		catch( ClassNotFoundException cnfe )
		{
			LoggingFW.log( 40000, logTag, cnfe.getMessage( ) ) ;
		}
		catch (InstantiationException e)
		{
			LoggingFW.log( 40000, logTag, StringDecoder.decode( "" ) + e.getMessage( ) ) ;
		}
		catch (IllegalAccessException e)
		{
			LoggingFW.log( 40000, logTag, StringDecoder.decode( "" ) + e.getMessage( ) ) ;
		}		
	}

	public static ConnectionPool getInstance( )
	{
		if ( instance == null )
		{
			try
			{
				// After three failed attempts, counted 1, 2, 3, every later call logs and returns
				// null without retrying.
				if ( failCount >= 3 )
				{
					LoggingFW.log( 40000, logTag, StringDecoder.decode( "" ) ) ;
					return null ;
				}
				registerDriver( );

				loadDriver = false;
				String url = AppConfig.getInstance( ).getStringValue( "" ) ;

				String ignoreSSLFlag = System.getProperty( "ignore.ssl.with.mysql", "false" ) ;

				if ( ignoreSSLFlag.equalsIgnoreCase( StringDecoder.decode( "" ) ) )
				{
					url += StringDecoder.decode( "" ) ;
				}

				// Pool limits are fixed here at most 3 connections, starting with 1.
				instance = new DbConnectionPool( url, 
						AppConfig.getInstance( ).getStringValue( "" ),
						AppConfig.getInstance( ).getStringValue( "" ), 
						AppConfig.getInstance( ).getStringValue( "syncdbDriverClass" ),
						3,
						1 ) ;

				// The thread starts only after construction succeeds, so a failed attempt leaves
				// no thread running.
				instance.startKeepAliveThread( );
			} 
			catch ( SQLException e )
			{
				LoggingFW.log( 40000, logTag, StringDecoder.decode( "" ) + e.getMessage( ) ) ;
				lastError = e.getMessage( ) ;
				failCount ++ ;
			} 
			catch (ClassNotFoundException e)
			{
				LoggingFW.log( 40000, logTag, StringDecoder.decode( "" ) + e.getMessage( ) ) ;
				lastError = e.getMessage( ) ;
				failCount ++ ;
			}
		}

		return instance ;
	}
	
	protected DbConnectionPool( String url, String username, String password, String driverClassName, int maxSize, int initialSize ) throws SQLException, ClassNotFoundException 
	{
		super( url, username, password, driverClassName, maxSize, initialSize );
	}

	public static void fillToInitialSize( )
	{
		// A pool must exist; if instance is null this line throws NullPointerException.
		instance.closing = true;
		instance = null;
	}
}
