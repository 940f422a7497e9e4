/*
 * Builds one shared instance that readies the local db directory, optionally wipes it first, and
 * points Derby at it. It starts Derby's network server when the configured type is 2, then loads
 * the JDBC driver and initializes the connection pool. Failures are logged rather than thrown, so
 * getInstance can still return an object whose pool was never set up. When the RDBMS is disabled
 * in config, getInstance returns null and nothing is set up.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Singleton that prepares the database directory, optionally starts the 
 * network server and sets up the connection pool.
 */
public final class DatabaseServer
{
	private static DatabaseServer instance = null;
	
	private NetworkServerControl server = null;
	
	private DatabaseServer ()
	{
		// Reinitialize, if needed. 
		File dbDir = new File ("db");
		if (StaticConfig.getInstance().isInitializeDbAtStartup())
		{ 
			LoggingFW.log (20000, this, "Reinitializing database...");
			// The directory is wiped before the existence check below, so an empty directory is
			// created again right after.
			TGlob.deleteDirectory (dbDir);
		}
		
		// Create DB directory if it doesn't exist. 
		if (dbDir.exists() == false)
		{
			dbDir.mkdir();
		}
		
		// Point Derby at the database directory and port. 
		System.setProperty ("derby.system.home", dbDir.getAbsolutePath());
		// Both properties are set before Derby is started or its driver is loaded, because Derby
		// reads its home directory and network port when it boots.
		System.setProperty ("derby.drda.portNumber", "" + StaticConfig.getInstance().getDbPort());
		
		try
		{
		  if (StaticConfig.getInstance().getDbType() == 2)
		  {
		    startServer ();
		  }
			LoggingFW.log (10000, this, "DB Driver = " + StaticConfig.getInstance().getDbDriver());
			LoggingFW.log (10000, this, "DB URL = " + StaticConfig.getInstance().getFullConnectionUrl());
			LoggingFW.log (10000, this, "DB User = " + StaticConfig.getInstance().getDbUser());
			LoggingFW.log (10000, this, "DB Password = ********");
			LoggingFW.log (10000, this, "DB Name = " + StaticConfig.getInstance().getDbName());
			
			Class.forName (StaticConfig.getInstance().getDbDriver ()).newInstance(); 
			ConnectionPool.initialize (StaticConfig.getInstance().getFullConnectionUrl(), StaticConfig.getInstance().getDbUser(), StaticConfig.getInstance().getDbPassword(), StaticConfig.getInstance().getDbDriver(), 1, 1, "select 'hello' from SYSIBM.SYSDUMMY1");

		}
		catch (Exception e)
		{
			LoggingFW.log (40000, this, "Unable to connect to Database. " + e.getMessage(), e);
		}
	}
	
  public static DatabaseServer getInstance ()
	{
	  // This check runs on every call, so null comes back whenever the RDBMS is disabled, even if
	  // an instance was built earlier.
	  if (StaticConfig.getInstance().isRdbmsEnabled() == false)
	  {
	    return null;
	  }
	  
		if (instance == null)
		{
			instance = new DatabaseServer ();
		}
		
		return instance;
	}
	
	/**
	 * Start the NetworkServer. 
	 *
	 */
	private boolean startServer ()
	{
	  try
	  {
  		server = new NetworkServerControl ();
  		server.start (null);
	  }
	  catch (Exception e)
	  {
			LoggingFW.log (40000, this, "Unable to start database. " + e.getMessage(), e);
	  }
		
		// Ping the server until it answers or the retries run out
		String error = "";
		int i;
		i=0;
		// With the default of 5 tries and a 2000 ms sleep after each failed ping, startup waits
		// about 10 seconds at most for the server to answer.
		int maxretries = Integer.parseInt (System.getProperty ("db.ping.iteration", "5"));
		boolean success = false;
		while (i < maxretries)
		{
			try
			{
				server.ping();
				LoggingFW.log (10000, this, "Database server successfully started.");
				success = true;
				break;
			}
			catch (Exception e)
			{
				error = e.getMessage();
				try
				{
					Thread.sleep (2000);
				}
				catch (InterruptedException e1)
				{
				}
			}
			i++;
		}
				
		if (success == false)
		{
			LoggingFW.log (40000, this, "Database ping failed. " + error);
		}
		
		return success;
	}
	
}
