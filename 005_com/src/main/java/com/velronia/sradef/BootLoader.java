/*
 * Brings up the application server and owns the embedded Tomcat for the process. main runs the
 * steps in a fixed order: install-file sync, system properties, the singleton (which creates
 * ShutdownManager), database, data folder, ActionRouter, startup tasks with initHostConfig,
 * startTomcat, dynamic pages, the shutdown hook, and templates when host-based. justTc is a
 * shorter entry point that starts only the startup tasks and Tomcat. startServer builds each
 * TomcatLauncher from the cached serverConfig and stores it in server; stopTomcat, restartTomcat
 * and the shutdown hook then act on that field.
 */
package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.SystemPropertyLoader;
import com.velronia.commons.util.display.ErrorDisplayer;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.context.ServerConfig;
import com.velronia.context.SystemProperty;
import com.velronia.context.TomcatLauncher;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.EmbeddedDatabase;
import com.velronia.sradef.filter.SynCsrfPreventionFilter;
import com.velronia.sradef.servlet.helper.ActionRouter;
import com.velronia.sradef.settings.ServiceRecord;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.CertificateStore;
import com.velronia.sradef.util.DynamicPagesSchemaSetup;
import com.velronia.sradef.util.PatchRunner;
import com.velronia.sradef.util.ShutdownManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

public class BootLoader {
	/**
	 * Set lazily by getInstance, but justTc overwrites it unconditionally with a test-constructed
	 * instance.
	 */
	private static BootLoader instance = null;
	/**
	 * The launcher from the most recent startServer call, including a failed one; null until the
	 * first call, which stopTomcat checks for and restartTomcat relies on being set.
	 */
	private TomcatLauncher server;
	/**
	 * Created on first use by getServerConfig unless setTCConfig supplied one beforehand.
	 */
	private ServerConfig serverConfig;

	private final static String EMPTY = "";

	/**
	 * Check if data folder is specified, and if yes, make sure it exists
	 */
	private static void prepareDataFolder () {
		String dir = StaticConfig.getInstance ().getDataFolder ();
		// An empty data folder setting means nothing is created or copied.
		if ( !dir.isEmpty () ) {
			File dataFolder = new File ( dir );
			if ( !dataFolder.exists () ) {
				dataFolder.mkdirs ();
			}
			// mkdirs result is not used; this second exists check is what detects a failed
			// creation and logs it at level 30000.
			if ( !dataFolder.exists () ) {
				LoggingFW.log ( 30000, EMPTY, StringDecoder.xorDecode ( "" ) + dir );
			} else {
				/*
				 * Copy the bundled folder into the data folder when it is
				 * present as a directory.
				 */

				File src = new File ( "" );
				// Copying happens only when the bundled source is an existing directory; otherwise
				// the data folder is left as created.
				if ( src.isDirectory () && src.exists () ) {
					File target = new File ( dir, "" );
					if ( !target.exists () )
						target.mkdirs ();
					try {
						int fileCount = CommonUtil.copyFiles ( src, target, null, false );
						// A count of zero returns without logging; otherwise the count and target
						// path are logged at level 20000.
						if ( fileCount == 0 )
							return;
						LoggingFW.log ( 20000, EMPTY, fileCount + StringDecoder.xorDecode ( "" ) + target.getAbsolutePath () );
					} catch ( IOException e ) {
						// A copy failure is only logged, so startup continues with whatever was
						// copied.
						LoggingFW.log ( 40000, EMPTY, StringDecoder.xorDecode ( "" ) + target.getAbsolutePath () + StringDecoder.xorDecode ( "" ) + e.getMessage () );
					}
				}
			}
		}
	}

	/**
	 * Skips install sync, property loading, database, data folder, dynamic pages and the shutdown
	 * hook, and uses the test constructor, so ShutdownManager is not created here.
	 */
	public static void justTc (String[] args) {
		instance = new BootLoader ( true );
		ActionRouter.getInstance ();
		instance.runStartupTasks ();
		// The process exits with status 1 only when all start attempts failed and the system
		// property matches; on any other failure justTc simply returns.
		if ( instance.startTomcat () == false && System.getProperty ( StringDecoder.xorDecode ( "" ), StringDecoder.xorDecode ( "" ) ).equals ( StringDecoder.xorDecode ( "" ) ) ) {
			LoggingFW.log ( 50000, EMPTY, StringDecoder.xorDecode ( "" ) );
			System.exit ( 1 );
		}
	}

	public static BootLoader getInstance () {
		if ( instance == null )
			instance = new BootLoader ();
		return instance;
	}

	/**
	 * Every getter reads AppConfig or StaticConfig at call time, so the returned object reflects
	 * the configuration when queried, not when created.
	 */
	private ServerConfig createServerConfig () {
		return new ServerConfig () {
			@Override
			public int getPort () {
				// When the flag is off the port is 0; when on, the configured value, or 6061 if
				// unset.
				if ( AppConfig.getInstance ().getBooleanValue ( StringDecoder.xorDecode ( "" ) ) == true ) {
					return AppConfig.getInstance ().getIntValue ( StringDecoder.xorDecode ( "" ), 6061 );
				}
				return 0;
			}

			@Override
			public String getValveClassName () {
				return StaticConfig.getInstance ().getValveClassName ();
			}

			@Override
			public List<SystemProperty> getEnvSettings () {
				// One entry built from system properties, with a null fallback value, followed by
				// whatever CertificateStore adds to the same list.
				List<SystemProperty> list = new ArrayList<> ();
				list.add ( new SystemProperty () {

					@Override
					public String getPrimaryValue () {
						return System.getProperty ( StringDecoder.xorDecode ( "" ), EMPTY );
					}

					@Override
					public String getFallbackValue () {
						return null;
					}

					@Override
					public String getSecondaryValue () {
						return System.getProperty ( StringDecoder.xorDecode ( "" ), StringDecoder.xorDecode ( "" ) );
					}

					@Override
					public String getTertiaryValue () {
						return System.getProperty ( StringDecoder.xorDecode ( "" ), EMPTY );
					}

					@Override
					public String getQuaternaryValue () {
						return System.getProperty ( StringDecoder.xorDecode ( "" ), StringDecoder.xorDecode ( "" ) );
					}
				} );

				CertificateStore.getInstance ().copyCertificatesTo ( list );

				return list;

			}

			@Override
			public boolean isEnabled () {
				return AppConfig.getInstance ().getBooleanValue ( StringDecoder.xorDecode ( "" ) );
			}

			@Override
			public Filter getCsrfFilter () {
				// A new filter instance is returned on each call.
				return new SynCsrfPreventionFilter ();
			}

			@Override
			public int getAdminPort () {
				// Configured admin port, 43222 when not set.
				return AppConfig.getInstance ().getIntValue ( StringDecoder.xorDecode ( "" ), 43222 );
			}

			@Override
			public String getWebRoot () {
				// Relative web roots resolve against the JVM working directory through
				// getAbsolutePath.
				return new File ( StaticConfig.getInstance ().getWebRootDir ( true ) + StringDecoder.xorDecode ( "" ) ).getAbsolutePath ();
			}
		};
	}

	public BootLoader () {
		// Creates the shutdown manager singleton early
		ShutdownManager.getInstance ();
	}

	private void registerShutdownHook () {
		// Cleanup objects run in list order; an exception from any of them skips the remaining
		// ones and stopTomcat, and is printed to standard output.
		Runnable mainShutdownTask = new Runnable () {
			public void run () {

				try {
					List<Runnable> list = StaticConfig.getInstance ().getAllCleanupObjects ();
					for ( int ii = 0; ii < list.size (); ii++ ) {
						Runnable r = list.get ( ii );
						r.run ();
					}
					ErrorDisplayer.getInstance ().setShuttingDown ( true );
					stopTomcat ();
				} catch ( Exception e ) {
					System.out.println ( StringDecoder.xorDecode ( "" ) + e.getMessage () );
				}

				// Placed outside the try so logging is terminated whether or not cleanup and stop
				// succeeded.
				LoggingFW.terminate ();
				if ( PatchRunner.verbose ) {
					PatchRunner.launchPatcher ();
				}
			}
		};

		LoggingFW.log ( 10000, this, StringDecoder.xorDecode ( "" ) );
		Thread tt = new Thread ( mainShutdownTask );
		// The hook thread runs only when the JVM shuts down, after main has returned.
		Runtime.getRuntime ().addShutdownHook ( tt );
		LoggingFW.log ( 10000, this, StringDecoder.xorDecode ( "" ) );
	}

	public void stopTomcat () {
		// Any Throwable from stop is logged rather than thrown, so callers such as the shutdown
		// hook can continue.
		if ( server != null ) {
			try {
				server.stop ();
			} catch ( Throwable th ) {
				LoggingFW.log ( 40000, this, StringDecoder.xorDecode ( "" ) + th.getMessage () );
			}
		}
	}

	private static void syncInstallFiles () {
		// Runs only when the checked system properties are set; it runs before
		// loadSystemProperties, so properties set by that loader are not yet in effect.
		if ( System.getProperty ( StringDecoder.xorDecode ( "" ) ) != null ) {
			if ( System.getProperty ( StringDecoder.xorDecode ( "" ) ) != null ) {
				File root = new File ( System.getProperty ( StringDecoder.xorDecode ( "" ) ) );
				File sourceFile = new File ( root, StringDecoder.xorDecode ( "" ) );
				File targetFile = new File ( root, StringDecoder.xorDecode ( "" ) );

				File targetFolder = new File ( root, StringDecoder.xorDecode ( "" ) );
				File sourceFolder = new File ( StringDecoder.xorDecode ( "" ) );

				// A file copy is attempted only when its target file is missing; a failed copy is
				// printed, not thrown.
				if ( !targetFile.exists () ) {
					if ( !FileSystemProbe.createOperations ().copy ( targetFile, sourceFile ) ) {
						System.out.println ( StringDecoder.xorDecode ( "" ) + targetFile );
					}
				}

				// The source folder is created if missing before the folder copy is attempted.
				if ( !sourceFolder.exists () ) {
					sourceFolder.mkdirs ();
				}
				if ( !targetFolder.exists () ) {
					if ( !FileSystemProbe.createOperations ().copy ( targetFolder, sourceFolder ) ) {
						System.out.println ( StringDecoder.xorDecode ( "" ) + targetFolder );
					}
				}
			}
		}
	}

	public boolean restartTomcat () {
		// Waits 10000 ms between stop and start.
		return restartTomcat ( 10000 );
	}

	public static void main (String[] args) {

		syncInstallFiles ();
		loadSystemProperties ();
		BootLoader bootLoader = getInstance ();
		LoggingFW.log ( 20000, EMPTY, StringDecoder.xorDecode ( "" ) );
		// The database singleton is created before the data folder is prepared and before any
		// startup task runs.
		EmbeddedDatabase.getInstance ();
		LoggingFW.log ( 20000, EMPTY, StringDecoder.xorDecode ( "" ) + new File ( StringDecoder.xorDecode ( "" ) ).getAbsoluteFile ().getParent () );
		prepareDataFolder ();
		ActionRouter.getInstance ();
		bootLoader.runStartupTasks ();
		// The result is ignored here, so main carries on with dynamic pages and the shutdown hook
		// even after all start attempts fail.
		bootLoader.startTomcat ();
		DynamicPagesSchemaSetup loader = new DynamicPagesSchemaSetup ();
		try {
			// A failure is logged at level 40000 and startup continues.
			loader.setUpDynamicPages ();
		} catch ( VelroniaException e ) {
			LoggingFW.log ( 40000, bootLoader, StringDecoder.xorDecode ( "" ) + e.getMessage (), e );
		}
		bootLoader.registerShutdownHook ();
		if ( StaticConfig.getInstance ().isHostBased () ) {
			LoggingFW.log ( 20000, bootLoader, StringDecoder.xorDecode ( "" ) );
			TemplateRegistry.load ();
		} else {
			LoggingFW.log ( 20000, bootLoader, StringDecoder.xorDecode ( "" ) );
		}
		System.out.println ( StringDecoder.xorDecode ( "" ) );
	}

	private ServerConfig getServerConfig () {
		if ( serverConfig == null )
			serverConfig = createServerConfig ();
		return serverConfig;
	}

	/**
	 * Does not touch ShutdownManager.
	 */
	public BootLoader (boolean test) {

	}

	public boolean restartTomcat (long waitMillis) {
		try {
			// If stop throws VelroniaException it is logged and true is returned without a new
			// start; otherwise the result is that of startTomcat.
			server.stop ();
			LoggingFW.log ( 20000, this, StringDecoder.xorDecode ( "" ) );
			try {
				// An interrupt ends the wait early and is otherwise ignored.
				Thread.sleep ( waitMillis );
			} catch ( InterruptedException e ) {
			}
			return startTomcat ();
		} catch ( VelroniaException e ) {
			LoggingFW.log ( 40000, this, e.getMessage (), e );
		}
		return true;
	}

	private void runStartupTasks () {
		// Startup objects run in list order; an exception propagates out and skips initHostConfig.
		List<Runnable> list = StaticConfig.getInstance ().getAllStartupObjects ();
		for ( int ii = 0; ii < list.size (); ii++ ) {
			Runnable r = list.get ( ii );
			r.run ();
		}

		initHostConfig ();
	}

	/**
	 * Loads and applies the configured system properties.
	 */
	protected static void loadSystemProperties () {

		SystemPropertyLoader spl = new SystemPropertyLoader ();
		spl.load ();
		spl.apply ();
	}

	private boolean startServer () {
		// All three ports default to 0, meaning not configured.
		int port = AppConfig.getInstance ().getIntValue ( "", 0 );
		int tport = AppConfig.getInstance ().getIntValue ( "", 0 );
		int adminPort = AppConfig.getInstance ().getIntValue ( "", 0 );

		// The property fallback applies only when none of the three ports is positive; an
		// unparsable value leaves port at 0.
		if ( port <= 0 && tport <= 0 && adminPort <= 0 && System.getProperty ( StringDecoder.xorDecode ( "" ) ) != null ) {
			port = CommonUtil.parseIntOrDefault ( System.getProperty ( StringDecoder.xorDecode ( "" ) ), 0 );
		}
		String portDescription = StringDecoder.xorDecode ( "" );
		// Example: port 8080 and tport 8443 give both numbers joined by the separator; only tport
		// 8443 gives "8443"; neither leaves the default description.
		if ( port > 0 && tport > 0 ) {
			portDescription = port + StringDecoder.xorDecode ( "" ) + tport;
		} else if ( tport > 0 ) {
			portDescription = tport + "";
		} else if ( port > 0 ) {
			portDescription = port + "";
		}
		LoggingFW.log ( 20000, this, StringDecoder.xorDecode ( "" ) + portDescription );

		// Each attempt builds a new launcher and replaces server, so after a failed attempt server
		// still refers to that failed launcher.
		this.server = new TomcatLauncher ( getServerConfig () );
		String webbase = StaticConfig.getInstance ().getWebRootDir ( true );

		LoggingFW.log ( 10000, this, StringDecoder.xorDecode ( "" ) + webbase );
		server.setBaseDir ( webbase );

		try {
			/*
			 * Ignore the configured address when it does not belong to this
			 * computer.
			 */
			String ipAddress = AppConfig.getInstance ().getStringValue ( StringDecoder.xorDecode ( "" ), EMPTY );
			if ( ipAddress != null && ipAddress.trim ().length () > 0 ) {
				// A configured address that is not local is cleared and a level 30000 warning is
				// logged, so the server starts without it.
				if ( !NetAddresses.isLocalHost ( ipAddress ) ) {
					ipAddress = EMPTY;
					LoggingFW.log ( 30000, this, EMPTY );
				}
			}

			/*
			 * Special case: without any configured port, a matching system
			 * property clears the address.
			 */
			if ( port <= 0 && tport <= 0 && adminPort <= 0 && System.getProperty ( StringDecoder.xorDecode ( "" ), StringDecoder.xorDecode ( "" ) ).equals ( StringDecoder.xorDecode ( "" ) ) ) {
				ipAddress = EMPTY;
			}

			server.start ( ipAddress, port, tport, adminPort );
			return true;
		} catch ( VelroniaException e ) {
			// Returning false instead of throwing lets startTomcat retry.
			return false;
		}
	}

	/**
	 * Registers a service record built from system properties when the
	 * controlling system property matches.
	 */
	private void initHostConfig () {

		try {
			String propertyValue = System.getProperty ( StringDecoder.xorDecode ( "" ), StringDecoder.xorDecode ( "" ) );

			// Any value other than the expected one, compared without case, leaves the router
			// unchanged.
			if ( !propertyValue.equalsIgnoreCase ( StringDecoder.xorDecode ( "" ) ) ) {
				return;
			}

			propertyValue = System.getProperty ( StringDecoder.xorDecode ( "" ), CommonUtil.fallbackValue ( StringDecoder.xorDecode ( "" ) ) );

			// The count is read by parseIntOrDefault with 2 as its default argument.
			int count = CommonUtil.parseIntOrDefault ( System.getProperty ( StringDecoder.xorDecode ( "" ), StringDecoder.xorDecode ( "" ) ), 2 );
			ServiceRecord dg = new ServiceRecord ();
			dg.setDescription ( propertyValue );
			dg.setCount ( count );
			dg.setLabel ( EMPTY );
			ActionRouter.getInstance ().registerHandler ( dg );
		}

		catch ( Throwable cause ) {
			// Any Throwable is logged at level 40000 so startup continues without the record.
			LoggingFW.log ( 40000, this, StringDecoder.xorDecode ( "" ) + cause.getClass ().getName () + StringDecoder.xorDecode ( "" ) + cause.getMessage () );
		}
	}

	/**
	 * Takes effect at the next startServer, which builds a new TomcatLauncher from this config.
	 */
	public void setTCConfig (ServerConfig config) {
		this.serverConfig = config;
	}

	public boolean startTomcat () {
		// Up to five attempts with a 5000 ms pause after each failure, including the last, so five
		// failures wait 25 seconds in total before returning false.
		for ( int ii = 0; ii < 5; ii++ ) {
			if ( startServer () ) {
				return true;
			}

			LoggingFW.log ( 30000, this, StringDecoder.xorDecode ( "" ) );
			try {
				Thread.sleep ( 5000 );
			} catch ( InterruptedException e ) {
			}
		}

		// Logged at level 40000 after the fifth failed attempt.
		LoggingFW.log ( 40000, this, StringDecoder.xorDecode ( "" ) + AppConfig.getInstance ().getStringValue ( "" ) );
		return false;
	}
}
