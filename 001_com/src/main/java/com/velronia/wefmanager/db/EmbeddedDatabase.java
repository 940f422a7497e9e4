/*
 * Lazily created singleton that brings up a Derby network server and the shared connection pool.
 * Its constructor prepares a database folder, sets two system properties, starts and pings the
 * server, loads a driver class, then initializes ConnectionPool with a URL built from the
 * configured port. The started flag records whether the folder was newly created.
 */
package com.velronia.wefmanager.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.m.ConnectionPool;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;

import org.apache.derby.drda.NetworkServerControl;

import unnamed.StringDecoder;

/**
 * This class starts Derby as a server and initializes a connection pool
 * to the database. 
 */
public class EmbeddedDatabase 
{	
	private final static String EMPTY = "";
	private boolean started = false;
	/**
	 * Read from a system property with a decoded default when the class loads; a non-numeric value
	 * makes Integer.parseInt throw during class initialization.
	 */
	private static final int port = Integer.parseInt( System.getProperty(StringDecoder.decode(""),StringDecoder.decode("")) );
	private final static String url = StringDecoder.decode("") + port + StringDecoder.decode("");
	private NetworkServerControl server;
	private static EmbeddedDatabase instance = null;

	private final static String EMPTY_VALUE = "";
	
	
	private void initDatabase()
	{
		File myFile = new File(StringDecoder.decode(""));
		String assemblyFolder;
		if( !myFile.exists() )
		{
			// Set only when the folder is missing and created here; an existing folder leaves
			// started false.
			started = true;
			myFile.mkdir();
			assemblyFolder = myFile.getAbsolutePath();
		}
		else
			assemblyFolder = myFile.getAbsolutePath();
			
			
		// The folder path and the port are set before startServer runs.
		System.setProperty(StringDecoder.decode(""), assemblyFolder);
		System.setProperty(StringDecoder.decode(""), port+"");

		// Embedded JDBC driver name
		try 
		{
			// The ping result is not checked, so pool initialization proceeds even when the server
			// did not answer.
			startServer();
						
			final String JDBC_DRIVER = "";
			Class.forName(JDBC_DRIVER).newInstance();

			// Now connect to the pool
			ConnectionPool.initializeWithQuery(url, StringDecoder.decode(""), StringDecoder.decode(""), EMPTY, 3, 1, StringDecoder.decode(""));

		}
		catch (Exception e) 
		{
			// Any failure here is only logged; the constructor still completes and getInstance
			// returns the instance.
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
		}
	}


	/**
	 * Starts a Derby Server. 
	 * 
	 * @return true if the server answers a ping after startup, false otherwise
	 */
	private boolean startServer()
	{
		try
		{
			server = new NetworkServerControl(); 
			server.start(null);
		}
		catch(Exception e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage(), e);
		}

		// Now test the server to see if it's ready to receive connections
		try
		{
			try
			{
				// Gives the just-started server half a second before the ping; ping throws if the
				// server is not reachable, which yields false.
				Thread.sleep(500);
			}
			catch(InterruptedException ex)
			{
				// Silently ignore
			} 
			
			
			server.ping();
			LoggingFW.log(20000, this, StringDecoder.decode(""));
			return true;
		}
		catch(Exception e)
		{
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
			return false;
		}
	}

	
	public void checkConnection()
	{
		try 
		{
			DriverManager.getConnection(EMPTY);
		} 
		catch (SQLException e) 
		{
			LoggingFW.log(20000, this, e.getMessage());
		}
	}

	public void setSessionAttributes(HttpServletRequest request)
	{
		// Stores four attributes in the request's session, one of them the pool URL.
		request.getSession().setAttribute(StringDecoder.decode(""), EMPTY_VALUE);
		request.getSession().setAttribute(StringDecoder.decode(""), url);
		request.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.getSession().setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
	}


	/**
	 * The first call constructs the instance and so runs the whole database startup.
	 */
	public static EmbeddedDatabase getInstance()
	{
		if( instance == null )
			instance = new EmbeddedDatabase();
		return instance;
	}

	public boolean isStarted() 
	{
		return started;
	}

	private EmbeddedDatabase()
	{
		super();
		
		// Initialize the database
		initDatabase();
	}

	public void setStarted( boolean started )
	{
		this.started = started;
	}

}
