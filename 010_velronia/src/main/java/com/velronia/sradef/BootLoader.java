/*
 * Runs the server's startup sequence. It prepares seed folders, loads system properties and starts
 * the Derby and dispatcher singletons. It copies the database into an external data folder, runs
 * the configured startup objects and then starts an embedded Tomcat, retrying if needed. After
 * that it installs dynamic pages and registers a shutdown hook that undoes the startup. The Tomcat
 * launcher is rebuilt on each start attempt, but all attempts share one lazily built ServerConfig,
 * which setTCConfig can replace. The justTc entry point runs only the dispatcher, the startup
 * objects and Tomcat, without the shutdown manager or the hook.
 */
package com.velronia.sradef;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.watchdog.Watchdog;
import com.velronia.commons.util.PropertiesStore;
import com.velronia.commons.util.ByteCodec;
import com.velronia.embedded.TomcatLauncher;
import com.velronia.embedded.ServerConfig;
import com.velronia.embedded.EndpointInfo;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.db.DerbyServerManager;
import com.velronia.sradef.filter.SynCsrfPreventionFilter;
import com.velronia.sradef.newsite.ResourceEntry;
import com.velronia.sradef.servlet.helper.ActionDispatcher;
import com.velronia.sradef.template.TemplateRegistry;
import com.velronia.sradef.util.SslCertStore;
import com.velronia.sradef.util.DynamicPagesInstaller;
import com.velronia.sradef.util.ShutdownManager;
import com.velronia.sradef.util.PatchRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;

import unnamed.StringDecoder;

public class BootLoader {
	/**
	 * Used as a blank bind address and as the log source or message in static contexts where there
	 * is no instance to pass.
	 */
	private static final String EMPTY = "";

	/**
	 * Singleton created on the first getInstance call; justTc replaces it with a lightweight
	 * instance instead.
	 */
	private static BootLoader instance = null;


	/**
	 * Replaced by a new launcher on every configureTomcat attempt; it stays null until the first
	 * attempt, which is why stopTomcat checks it.
	 */
	private TomcatLauncher tomcat;
	/**
	 * Cached by getTCConfig, so every launcher built during retries and restarts receives the same
	 * ServerConfig object.
	 */
	private ServerConfig tcConfig; 

	// ==========================================================================
	public boolean startTomcat(){
		// Makes at most five attempts and sleeps 5 seconds after each failure, including the last,
		// so a full failure costs about 25 seconds before false is returned.
		for (int i = 0; i < 5; i++){

			if (configureTomcat()){
				return true ;
			}
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			try {
				// An interrupt is swallowed, so the loop simply goes on to the next attempt early.
				Thread.sleep(5000L); 
			} catch (InterruptedException e) {
			}
		}
		// Reached only after all five attempts fail; main ignores the false result and carries on
		// with the rest of startup.
		LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(AppConfig.getInstance().getStringValue("")).toString());
		return false;
	}
	// ==========================================================================
	public void stopTomcat(){
		// Any Throwable from shutdown is logged rather than rethrown, so the shutdown hook still
		// reaches logger termination.
		if (tomcat != null){
			try{
				tomcat.shutdown();	    					
			} catch (Throwable t){
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).toString());
			}
		}
	}
	// ==========================================================================
	public boolean restartTomcat(){
		// Uses a 10-second pause between shutdown and the new start.
		return restartTomcat(10000L);
	}

	// ==========================================================================
	private static void prepareFolders(){
		// Nothing is prepared unless both system properties are set.
		if (System.getProperty(StringDecoder.decode("")) != null &&
				System.getProperty(StringDecoder.decode("")) != null){
			File appData = new File(System.getProperty(StringDecoder.decode("")));

			File seedFile = new File(appData, StringDecoder.decode(""));
			File destinationFile = new File(appData, StringDecoder.decode(""));

			File seedDatabase = new File(appData, StringDecoder.decode(""));
			File destinationDatabase = new File(StringDecoder.decode(""));
			// The seed copy happens only when the destination file is missing, so an existing file
			// is never overwritten; failures go to stdout because this runs before system
			// properties are loaded and before any log call.
			if (! destinationFile.exists()){
				if (!FileInfoTool.createFileOperations().copy(destinationFile, seedFile)){
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(destinationFile).toString());
				}
			}
			// The database directory is created before the copy step below.
			if (! destinationDatabase.exists()){
				destinationDatabase.mkdirs();
			}
			if (! seedDatabase.exists() ){
				if (! FileInfoTool.createFileOperations().copy(seedDatabase, destinationDatabase)){
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(seedDatabase).toString());
				}
			}
		}
	}
	// ==========================================================================
	public static void main(String[] args) {
		// prepare folders
		prepareFolders();

		// get the bootloader
		loadSystemProperties();
		// The no-arg constructor also initializes ShutdownManager, so this happens before any of
		// the services below start.
		BootLoader bootloader = BootLoader.getInstance();
		LoggingFW.log(20000, EMPTY, StringDecoder.decode(""));

		// Only instantiated here, so its singleton exists before the data folder copy and the
		// dispatcher.
		DerbyServerManager.getInstance();

		LoggingFW.log(20000, 
				EMPTY, 
				new StringBuilder(StringDecoder.decode("")).append(new File(StringDecoder.decode("")).getAbsoluteFile().getParent()).toString());
		
		// make sure that a folder data exists if configured
		prepareDataFolder();
		
		// The dispatcher must exist before runStartupObjects, because applySystemOptions adds an
		// entry to it.
		ActionDispatcher.getInstance();

		// run startup objects
		bootloader.runStartupObjects();

		// start tomcat
		bootloader.startTomcat();

		// install dynamic pages
		DynamicPagesInstaller dpi = new DynamicPagesInstaller();
		// Runs whether or not Tomcat started; a VelroniaException is logged and startup continues.
		try {
			dpi.install();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, bootloader, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString(), e);
		}
		
		// add shutdown hook that runs the cleanup objects
		bootloader.addShutdownHook3();

		// Only host-based mode loads the template registry; otherwise just a log line is written.
		if (StaticConfig.getInstance().isHostBased()){
			LoggingFW.log(20000, bootloader, StringDecoder.decode(""));
			TemplateRegistry.getInstance();
		} else {
			LoggingFW.log(20000, bootloader, StringDecoder.decode(""));
		}

		
			System.out.println(StringDecoder.decode(""));
		
	}
	// ==========================================================================
	public static BootLoader getInstance() {
		// Later calls return the same object, including the lightweight one set by justTc.
		if (instance == null){
			instance = new BootLoader();
		}
		return instance;
	}
	// ==========================================================================
	public BootLoader(){
		// This constructor triggers ShutdownManager creation, and the boolean constructor does
		// not, which is the only difference between the two.
		ShutdownManager.getInstance();
	}
	// ==========================================================================
	/**
	 * Creates an instance without initializing the shutdown manager.
	 */
	public BootLoader(boolean lightweight){
	}
	// ==========================================================================
	private boolean configureTomcat(){
		// Each port defaults to 0, and zero or negative means the port is not configured.
		int httpPort = AppConfig.getInstance().getIntValue("", 0);
		int httpsPort = AppConfig.getInstance().getIntValue("", 0);
		int rpcPort = AppConfig.getInstance().getIntValue("", 0);

		// The HTTP port comes from a system property only when all three configured ports are
		// unset; an unparsable value leaves it at 0.
		if (httpPort <= 0 && httpsPort <= 0 && rpcPort <= 0 && System.getProperty(StringDecoder.decode("")) != null){
			httpPort = ByteCodec.parseInt(System.getProperty(StringDecoder.decode("")), 0);
		} 

		// Builds the port text for the log: HTTP 8080 with HTTPS 8443 gives 8080, a separator and
		// 8443; HTTPS alone gives just 8443.
		String ports = StringDecoder.decode("");
		if (httpPort > 0 && httpsPort > 0 ){
			ports = new StringBuilder().append(httpPort).append(StringDecoder.decode("")).append(httpsPort).toString();
		} else if (httpsPort > 0){
			ports = new StringBuilder().append(httpsPort).toString();
		} else if (httpPort > 0){
			ports = new StringBuilder().append(httpPort).toString();
		}
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(ports).toString());


		// A fresh launcher is made per attempt, but it always receives the cached config.
		tomcat = new TomcatLauncher(getTCConfig());
		String tcBaseDir = StaticConfig.getInstance().getWebRootDir(true);
		LoggingFW.log(10000, this, new StringBuilder(StringDecoder.decode("")).append(tcBaseDir).toString());

		tomcat.setBaseDir(tcBaseDir);
		
		try{
			String bindAddress = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), EMPTY);
			// A bind address that is not local is replaced by EMPTY and a warning is logged, so
			// the server is started without a specific address.
			if (bindAddress != null && bindAddress.trim().length() > 0){
				if (!NetworkUtils.isLocalAddress(bindAddress)){
					bindAddress = EMPTY;
					LoggingFW.log(30000, this, EMPTY);
				}
			}
			// When no ports are configured at all and a system property equals a given value, the
			// bind address is also cleared.
			if (httpPort <= 0 && httpsPort <= 0 && rpcPort <= 0 ){
				if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("") ).equals(StringDecoder.decode("")) ){
					bindAddress = EMPTY;
				}
			}
			// A VelroniaException here makes this attempt return false, which triggers the retry
			// loop in startTomcat.
			tomcat.startServer(bindAddress, httpPort, httpsPort, rpcPort); 
			return true;
		} catch (VelroniaException te) {
			return false;
		}
	}

	// ==========================================================================

	/**
	 * Applies options from the command line such as setting action and resource. 
	 */
	private void applySystemOptions(){
		try{
			// Exits early unless the property, or its default when absent, matches
			// case-insensitively.
			if (!System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode(""))){
				
				return ;
			}

			// The name default passes through ByteCodec.decode, and the index falls back to 2 when
			// the property is missing or unparsable.
			String mName = System.getProperty(StringDecoder.decode(""), ByteCodec.decode(StringDecoder.decode("")));
			int mIndex = ByteCodec.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("") ), 2);
			ResourceEntry re = new ResourceEntry();
			// set display name
			re.setName(mName);
			// set index
			re.setIndex(mIndex);
			// The entry is registered with an empty key.
			re.setKey(EMPTY);
			ActionDispatcher.getInstance().addEntry(re);;
		} catch (Throwable th){
			// Any Throwable is logged with its class name and message, so a bad option never stops
			// startup.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(th.getClass().getName()).append(StringDecoder.decode("")).append(th.getMessage()).toString());
		};
	}
	// ==========================================================================
	private ServerConfig getTCConfig(){
		// Built only once; a config passed to setTCConfig before the first start is used instead.
		if (tcConfig == null){
			tcConfig = createTCConfig();
		}
		return tcConfig;
	}
	// ==========================================================================
	private ServerConfig createTCConfig(){
		// Each getter reads AppConfig, StaticConfig or system properties when called, so values
		// reflect configuration at call time rather than at creation.
		return new ServerConfig() {

			@Override
			public boolean isEnabled() {
				return AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""));
			}

			@Override
			public int getRetryCount() {
				// The configured count, with its default, applies only when the boolean flag is
				// set; otherwise the retry count is 0.
				if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))){
					return AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 6061);
				}
				return 0;
			}

			@Override
			public List<EndpointInfo> getEndpoints() {
				// Builds a new one-element list on each call from system properties and passes it
				// to SslCertStore.copyCerts before returning it.
				List<EndpointInfo> configs = new ArrayList<EndpointInfo>();

				EndpointInfo ei = new EndpointInfo() {
					@Override
					public String getValue() {
						return System.getProperty(StringDecoder.decode(""), EMPTY);
					}
					@Override
					public String getKey() {
						return System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
					}

					@Override
					public String getDescription() {
						return System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
					}
					@Override
					public String getLabel() {
						return System.getProperty(StringDecoder.decode(""), EMPTY);
					}
					@Override
					public String getPath() {
						return null;
					}
				};
				configs.add(ei);

				SslCertStore.getInstance().copyCerts(configs);

				return configs;
			}

			@Override
			public String getBindAddress() {
				return StaticConfig.getInstance().getValveClassName();
			}

			@Override
			public Filter getFilter() {
				// A new filter instance is created on every call.
				return new SynCsrfPreventionFilter();
			}

			@Override
			public int getPort() {
				// Falls back to 53222 when the port is not configured.
				return AppConfig.getInstance().getIntValue(StringDecoder.decode(""), 53222);
			}

			@Override
			public String getDomain() {
				// Appends a suffix to the web root path and resolves it to an absolute path.
				return new File(StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("")).getAbsolutePath();
			}
		};
	}

	// ==========================================================================
	private void runStartupObjects(){
		// load startup objects by running them in the same thread
		List<Runnable> sub = StaticConfig.getInstance().getAllStartupObjects();
		// Startup objects run synchronously in list order; an exception from one is not caught
		// here and propagates out of main.
		for (int i=0; i < sub.size(); i++){
			sub.get(i).run();
		}
		// Runs only after every startup object has completed.
		applySystemOptions();
	}

	// ==========================================================================
	public void setTCConfig(ServerConfig tcConfig){
		// Takes effect on the next configureTomcat, because getTCConfig returns this value instead
		// of building one.
		this.tcConfig = tcConfig;
	}

	// ==========================================================================
	public boolean restartTomcat(long timeMillis){
		try {
			// Shuts down, waits the given time, then calls startTomcat with its five retries; a
			// VelroniaException from shutdown is logged and the method returns true without
			// restarting.
			tomcat.shutdown();
			LoggingFW.log(20000, this, StringDecoder.decode("")); 
			try {Thread.sleep(timeMillis);} catch (InterruptedException e) {}	// wait for tomcat to shut down
			return startTomcat();
		} catch (VelroniaException se) {
			LoggingFW.log(40000, this, se.getMessage(), se); 
			return true;
		}
	}

	// ==========================================================================
	protected static void loadSystemProperties() {
		PropertiesStore ps = new PropertiesStore();

		ps.loadSystemProperties();
	}		

	// ==========================================================================
	/**
	 * Starts only Tomcat, without the rest of the main startup sequence.
	 */
	public static void justTc(String[] args){
		// The lightweight constructor skips ShutdownManager; this path also skips folder
		// preparation, dynamic pages and the shutdown hook.
		BootLoader.instance = new BootLoader(true);
		ActionDispatcher.getInstance();
		BootLoader.instance.runStartupObjects();

		boolean tomcatStarted = false;
		tomcatStarted = BootLoader.instance.startTomcat();

		if (! tomcatStarted){
			// The process exits with status 1 only when this property matches; otherwise the
			// method returns with Tomcat not running.
			if (System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode(""))){
				LoggingFW.log(50000, EMPTY, StringDecoder.decode(""));
				System.exit(1);
			}
		}
	}

	// ==========================================================================
	private void addShutdownHook3(){
		// On JVM shutdown the hook runs the cleanup objects, then all watchdogs, then stops
		// Tomcat. Errors are printed to stdout because the logger is still needed for the final
		// steps. The logger is terminated in every case, and only after that is the patch data
		// script launched, if enabled.
		Runnable r = new Runnable() {
			// ----------------------------------------------------------------------
			public void run() {
				try{
					List<Runnable> sub = StaticConfig.getInstance().getAllCleanupObjects();
					for (int i=0; i < sub.size(); i++){
						sub.get(i).run();
					}

					Watchdog.getInstance().runAll(true);

					BootLoader.this.stopTomcat();
				}catch (Exception e){
					System.out.println(new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
				}

				LoggingFW.terminate();				// shutdown the logger

				if (PatchRunner.logEnabled){
					PatchRunner.launchDataScript();
				}
			}
		
		};
		LoggingFW.log(10000, this, StringDecoder.decode(""));

		// instantiate as a thread
		Thread t = new Thread(r);
		// Registered once per call; main calls this once, after Tomcat and dynamic pages.
		Runtime.getRuntime().addShutdownHook(t);

		LoggingFW.log(10000, this, StringDecoder.decode(""));
	}

	// ==========================================================================
	private static void prepareDataFolder(){
		String dataFolder = StaticConfig.getInstance().getDataFolder();

		// An empty data folder setting means no copy is made.
		if (!dataFolder.isEmpty()){					// copy the database to the external data folder if configured

			File df = new File(dataFolder);
			if (! df.exists()){
				df.mkdirs();
			}
			// Checked again because mkdirs can fail; in that case only a warning is logged.
			if (df.exists()){
				File sourceDb = new File(StringDecoder.decode(""));

				// The copy runs only when the source is an existing directory.
				if (sourceDb.isDirectory() && sourceDb.exists()){
					File targetDb = new File(dataFolder, StringDecoder.decode(""));
					if (!targetDb.exists()){
						targetDb.mkdirs();
					}

					try {
						int count = ByteCodec.copyDirectory(
								sourceDb, 
								targetDb, 
								null, 
								false);

						// A count of zero is not logged.
						if (count != 0){
							LoggingFW.log(20000, EMPTY, new StringBuilder().append(count).append(StringDecoder.decode("")).append(targetDb.getAbsolutePath()).toString());
						} 

					} catch (IOException e) {
						// An IOException is logged with the target path, and startup continues.
						LoggingFW.log(40000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(targetDb.getAbsolutePath()).append(StringDecoder.decode("")).append(e.getMessage()).toString());
					}
				}
			} else {
				LoggingFW.log(30000, EMPTY, new StringBuilder(StringDecoder.decode("")).append(dataFolder).toString());
			}

		}			
	}

}
