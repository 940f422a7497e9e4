/*
 * Starts and stops the database behind the program and sets up its shared connection pool.
 * getInstance builds one instance lazily, but only while StaticConfig reports the RDBMS as
 * enabled. The private constructor runs initialize, which prepares a working directory, sets
 * system properties and starts a network server when the configured type is 2. It then loads the
 * driver and initializes ConnectionPool. shutdown later picks its stop path from the same type
 * setting.
 */
package com.velronia.sradef.db;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.m.ConnectionPool;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.drda.NetworkServerControl;

public class DerbyServerManager {

	/**
	 * Returns null whenever the RDBMS is disabled, even if an instance already exists, so callers
	 * must check for null before calling shutdown.
	 */
	public static DerbyServerManager getInstance() {
		if (!StaticConfig.getInstance().isRdbmsEnabled())
			return null;

		// The instance is created on the first enabled call and reused afterwards, so initialize
		// runs only once while this field holds it.
		if ( instance == null )
			instance = new DerbyServerManager();

		return instance;

	}
	private static DerbyServerManager instance = null;
	/**
	 * Assigned only in startServer, so it stays null when the type was not 2 at initialization;
	 * shutdown calls stopServer only under that same type check.
	 */
	private NetworkServerControl server;

	/**
	 * Stops the running server
	 */
	private void stopServer () {
		try {
			server.shutdown();
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+e.getMessage(), e);
		}

	}

	/**
	 * Starts the server
	 * @return true will be returned if the server was successfully started; false otherwise
	 */
	private boolean startServer () {
		// Failures to create or start the server are only logged; the ping loop below still runs
		// and alone decides the return value.
		try {
			server = new org.apache.derby.drda.NetworkServerControl();
			server.start(null);
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+e.getMessage(), e);
		}

		boolean rc = false;
		String errMsg  = "";
		// Ping the server until it answers or the configured number of attempts is used up
		int max = Integer.parseInt(System.getProperty(unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("")));
		// Each attempt pings once and sleeps two seconds after a failure. With a limit of 5 and no
		// answer this makes 5 pings and about 10 seconds of waiting, and only the last error
		// message is kept for the final log.
		for(int i=0; i < max ; i++){
			try {
				server.ping();
				LoggingFW.log(10000, this, unnamed.StringDecoder.decode("") );
				// A successful ping breaks out before the sleep, so a server that answers at once
				// adds no delay.
				rc = true;
				break;
			}catch(Exception we){
				errMsg = we.getMessage();
			}
			try{
				Thread.sleep(2000);
			}catch(InterruptedException e){}
		}

		if ( !rc )
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+ errMsg );

		// initialize does not use this result, so a server that never answers shows up only in the
		// log.
		return rc;

	}
	private DerbyServerManager(){
		initialize();
	}
	/**
	 * Type 2 shuts the network server down; any other type opens the configured shutdown URL
	 * through DriverManager.
	 */
	public void shutdown(){

		try {
			if ( StaticConfig.getInstance().getDbType() == 2  )
				stopServer();
			else
				DriverManager.getConnection(StaticConfig.getInstance().getDbShutdownUrl());
		} catch (SQLException e) {
			// Embedded Derby reports a completed shutdown by throwing an SQLException, so with
			// such a URL this catch is the normal outcome; it logs at level 20000 rather than
			// 40000.
			LoggingFW.log(20000, this, e.getMessage());
		}
	}

	private void initialize(){

		// When the startup-initialize flag is set, the directory and its contents are deleted
		// first and then recreated, so such a run starts from an empty directory.
		File RASROOT = new File(unnamed.StringDecoder.decode(""));

		// Initialization step is skipped if this flag is not set
		if (StaticConfig.getInstance().isInitializeDbAtStartup()){
			LoggingFW.log(20000, this, unnamed.StringDecoder.decode(""));
			FileUtil.deleteDirectory(RASROOT);
		}
		if (!RASROOT.exists()) RASROOT.mkdir();

		// Both properties are set before startServer and the driver load below, so both already
		// see them; the second carries the configured port as a string.
		System.setProperty(unnamed.StringDecoder.decode(""), RASROOT.getAbsolutePath());
		System.setProperty(unnamed.StringDecoder.decode(""), StaticConfig.getInstance().getDbPort() + "");

		try {
			if ( StaticConfig.getInstance().getDbType() == 2 )
				startServer();

			LoggingFW.log(10000,  this, unnamed.StringDecoder.decode("") + StaticConfig.getInstance().getDbDriver() );
			LoggingFW.log(10000,  this, unnamed.StringDecoder.decode("") + StaticConfig.getInstance().getFullConnectionUrl() );
			LoggingFW.log(10000,  this, unnamed.StringDecoder.decode("") + StaticConfig.getInstance().getDbUser() );
			// A fixed mask is printed in place of the password.
			LoggingFW.log(10000,  this, unnamed.StringDecoder.decode("") + "********" );
			LoggingFW.log(10000,  this, unnamed.StringDecoder.decode("") + StaticConfig.getInstance().getDbName() );

			// Loading the driver class registers it with DriverManager before the pool opens
			// connections.
			Class.forName( StaticConfig.getInstance().getDbDriver() ).newInstance();

			// Pool size is read from a system property and parsed as an int. A parse failure, like
			// any exception in this block, is only logged and leaves ConnectionPool uninitialized.
			int poolSize = Integer.parseInt(System.getProperty(unnamed.StringDecoder.decode(""), ""));
			ConnectionPool.initializeWithQuery(StaticConfig.getInstance().getFullConnectionUrl(),
									  StaticConfig.getInstance().getDbUser(),
									  StaticConfig.getInstance().getDbPassword(),
									  StaticConfig.getInstance().getDbDriver(),
									  poolSize,
									  1,unnamed.StringDecoder.decode(""));
		} catch (Exception e) {
			LoggingFW.log(40000, this, unnamed.StringDecoder.decode("")+e.getMessage(), e);
		}

	}
}
