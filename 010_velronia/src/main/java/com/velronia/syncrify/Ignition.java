/*
 * Initializes the web application in one pass of run(), which is a Runnable so a caller can run it
 * on a background thread. run() sets the locale, request filter rules and System properties. It
 * takes a number from a persistent counter and uses it for both the temp directory and the job
 * registry. It plugs the application's own implementations into the shared file, audit, security,
 * folder permission and TFA components, then starts monitors, schedulers and maintenance work. The
 * private helpers are called from run() in a fixed order, and many steps read or write the shared
 * AppConfig and System properties, so later steps see what earlier ones set.
 */
package com.velronia.syncrify;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.ajaxofd.server.FolderManager;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.net2.ConsoleSession;
import com.velronia.commons.tfa.TFAManager;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.maintenance.ConnectionPool;
import com.velronia.commons.util.ConfigLoader;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.api.RequestFilter;
import com.velronia.sradef.newsite.ResourceEntry;
import com.velronia.sradef.servlet.helper.ActionDispatcher;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.util.EndOfDayRunner;
import com.velronia.sradef.util.VersionManager;
import com.velronia.sradef.util.RequestGuard;
import com.velronia.sradef.util.SessionValue;
import com.velronia.syncrify.api.db.SyncrifyDBManager;
import com.velronia.syncrify.cloud.CloudManager;
import com.velronia.syncrify.audit.SyncrifyFileManagerServer;
import com.velronia.syncrify.audit.SessionUserIdentifier;
import com.velronia.syncrify.handler.CBrand;
import com.velronia.syncrify.handler.Debugging;
import com.velronia.syncrify.handler.SyncrifyLetsEncrypt;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.ConnectionHandlerFactory;
import com.velronia.syncrify.util.DiskUsageMetaUpdater;
import com.velronia.syncrify.util.JobRegistry;
import com.velronia.syncrify.util.MaintenanceRunner;
import com.velronia.syncrify.util.ConfigDefaultsApplier;
import com.velronia.syncrify.util.AutoRestartManager;
import com.velronia.syncrify.util.GroupReportScheduler;
import com.velronia.syncrify.util.AppSettingsInitializer;
import com.velronia.syncrify.util.UserAuthenticator;
import com.velronia.syncrify.util.ConfigBootstrap;
import com.velronia.syncrify.util.TrialStartRecorder;
import com.velronia.syncrify.util.DiscoveryRegistrar;
import com.velronia.syncrify.util.AlertNotifier;
import com.velronia.syncrify.util.UpdateChecker;
import com.velronia.syncrify.util.FileContentCache;
import com.velronia.syncrify.util.DeleteRetentionCleaner;
import com.velronia.syncrify.util.ReadOnlyRequestHandler;
import com.velronia.syncrify.util.RunMode;
import com.velronia.syncrify.util.ClientRegistry;
import com.velronia.syncrify.util.ThroughputMonitor;
import com.velronia.syncrify.util.AppVersionSetup;
import com.velronia.syncrify.util.InternalRequestFilter;
import com.velronia.syncrify.util.DailyMaintenanceTask;
import com.velronia.syncrify.util.BandwidthFixer;
import com.velronia.syncrify.util.SupportLicense;
import com.velronia.syncrify.monitor.MemoryMonitor;
import com.velronia.syncrify.backup.DRMonitor;
import com.velronia.syncrify.backup.BackupScheduler;
import com.velronia.syncrify.admin.SleepHandler;
import com.velronia.syncrify.admin.ConfigHandler;
import com.velronia.syncrify.db.DbSchemaSetup;
import com.velronia.syncrify.tfa.EmailTfa;
import com.velronia.syncrify.tfa.GoogleAuthenticatorTfa;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * <p>Class to initialize the web application. This class implements Runnable so that can be invoked in the background.
 *
 */
public class Ignition implements Runnable {
	
	/**
	 * 
	 * Configure the syslog server
	 */
	private void configureSyslog() {
		// Syslog setup runs only when a configured string value is non-empty and a configured
		// integer is above zero; for example a value of 0 skips setup and logs nothing.
		if ( AppConfig.getInstance().getStringValue("", "").length()>0 && AppConfig.getInstance().getIntValue("", 0)>0) {
			// The arguments are read from AppConfig again here rather than reused from the check
			// above.
			FileUtil.initSyslog(
					AppConfig.getInstance().getStringValue("")				// Server Name
					,AppConfig.getInstance().getIntValue("", 0) 			// Port Number
					,-1
					,""
					,AppConfig.getInstance().getStringValue("", "")
					,AppConfig.getInstance().getStringValue("", "")
					);
			// Logged at level 20000 only after initSyslog has returned.
			LoggingFW.log(20000, this, StringDecoder.decode(""));							
		}		
	}
	
	/**
	 * Sets up the ssl store properties
	 *
	 * @param fileName is the name of the keystore file
	 */
	protected void setSSLProperties( String fileName ) {
		// The three properties set below are JVM-wide, so any SSL code that reads them later in
		// the process sees these values.
		LoggingFW.log(20000, this, StringDecoder.decode("") + fileName);

		System.setProperty( StringDecoder.decode(""), fileName );
		System.setProperty( StringDecoder.decode(""), AppConfig.getInstance().getStringValue("",""));							
		// The third property falls back to a fixed default when AppConfig has no value for it.
		System.setProperty( StringDecoder.decode(""), AppConfig.getInstance().getStringValue("",StringDecoder.decode("")) );			
	} 

	/**
	 * <p>Ensures that the app data directory exists. If it doesn't then this 
	 * method tries to create it and logs the outcome.
	 */
	private void ensureDataDirectory(){
		File bridgefolder;
		
		// If this property is unset, getProperty returns null and the File constructor throws
		// NullPointerException, so the property must exist before this runs.
		bridgefolder		= new File(System.getProperty(StringDecoder.decode("")));

		// Only a missing path is acted on; mkdirs also creates missing parents, and success is
		// logged at 20000 while failure is logged at 40000.
		if (!bridgefolder.exists()) {			
			if (bridgefolder.mkdirs()) 
				LoggingFW.log(20000, this, StringDecoder.decode("") + bridgefolder.getAbsolutePath());
			else
				LoggingFW.log(40000, this, StringDecoder.decode("") + bridgefolder.getAbsolutePath());
		}		
	}
	
	/**
	 * <p>Migrate legacy files by renaming old folders when the new ones don't exist yet
	 */
	private void migrateLegacyFiles() {
		// Any Throwable from the renames is caught and logged at 40000, so a failed migration does
		// not stop the rest of start-up in run().
		try {
			
			// Rename the first legacy folder
			File logFolder = new File(StringDecoder.decode(""));
			File backupFolder = new File(StringDecoder.decode(""));
			// Renames only when the old folder exists and the target does not, so once the move
			// has happened later starts skip it.
			if (logFolder.exists() && !backupFolder.exists()) {
				logFolder.renameTo(backupFolder);
				LoggingFW.log(20000, this, StringDecoder.decode(""));
			}							
			
			// Rename the second legacy folder
			logFolder = new File(StringDecoder.decode(""));
			// Same pattern as above for a second folder pair, reusing the logFolder variable.
			File logsFolder = new File(StringDecoder.decode(""));
			if (logFolder.exists() && !logsFolder.exists()) {
				logFolder.renameTo(logsFolder);
				LoggingFW.log(20000, this, StringDecoder.decode(""));
			}					
		} catch ( Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		}
	}
	
	/**
	 * This method will be called when the webapp is started and performs
	 * the initialization tasks
	 */
	@Override
	public void run() {
		// Holds the value returned by the counter increment; it becomes this start's instance
		// number for the temp directory and JobRegistry.
		int pcnt;
		
		// The "" default keeps a missing property from causing a NullPointerException and leaves
		// the locale unchanged.
		if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(""))
			Locale.setDefault(Locale.ENGLISH);
		
		// Configuration is loaded here only when this System property matches the given value.
		if (System.getProperty("","").equals(StringDecoder.decode(""))) {
			new ConfigLoader().load(null);
		}
		
		// Five rules are added to the shared RequestFilter before any handlers are registered
		// later in run().
		RequestFilter.getInstance().addRule(StringDecoder.decode(""));
		RequestFilter.getInstance().addRule(StringDecoder.decode(""));
		RequestFilter.getInstance().addRule(StringDecoder.decode(""));
		RequestFilter.getInstance().addRule(StringDecoder.decode(""));
		RequestFilter.getInstance().addRule("");
		
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Version info is initialized before VersionManager's build number is read for the
		// start-up log below.
		AppVersionSetup.initVersionInfo();

		pcnt = PersistentCounter.getInstance().increment(StringDecoder.decode(""));
		
		LoggingFW.log(20000, this, StringDecoder.decode("") + VersionManager.getInstance().getBuildNumber() + StringDecoder.decode("") + pcnt);
		
		// Set up the temp directory
		TempFileManager.getInstance().configure(StringDecoder.decode(""), pcnt);
		// 86400000 ms is one day, so a property value of 7 gives 604,800,000 ms and older temp
		// files are removed in the background; the L suffix keeps the product in long, and a
		// non-numeric value makes parseInt throw NumberFormatException out of run().
		TempFileManager.getInstance().cleanupOlderThanAsync(86400000L * Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))));	// Days converted to milliseconds
		
		// Turn off performance logging
		LoggingFW.enablePerformanceLogging(false);
		
		// The property is set only when absent, so a value supplied when the JVM started is kept.
		if (System.getProperty(StringDecoder.decode(""))==null)
			System.setProperty(StringDecoder.decode(""), "");
			
		try {
			// setConfigValue is tried first and addConfigValue creates the entry when it returns
			// false; an InvalidInputException from either call is logged and start-up continues.
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), StringDecoder.decode("")))
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), (short) 4);				
		} catch (InvalidInputException iie) {
			LoggingFW.log(40000, this, iie.getMessage());	
		}
		
		// A config value is added only when the current value, or the given default, equals the
		// compared value; an InvalidInputException is ignored.
		if (AppConfig.getInstance().getStringValue("", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {					
			try {
				AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), (short) 4);
			} catch (InvalidInputException e) {
			}
		}
		
		if (!AppConfig.getInstance().getBooleanValue(""))
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			
		// Plug the application specific implementations into the shared components
		FileManager.getInstance().setServer(new SyncrifyFileManagerServer());
		Auditor.getInstance().setUserIdentifier(new SessionUserIdentifier());
		com.velronia.sradef.config.SecurityManager.getInstance().setSecurityDelegate(new UserAuthenticator());
		
		// Gets the same pcnt as the temp directory, so both refer to the same start.
		JobRegistry.getInstance().setInstanceNumber(pcnt);
		
		// These are static fields, so every user of FileContentCache sees these settings.
		FileContentCache.useExternalCache = true;
		FileContentCache.cacheDirectory = "";
		
		ConnectionHandlerFactory.getInstance();				// Initialize the connection handler
		// The object is not kept; only the constructor's effects matter here.
		new ConsoleSession(null);

		// The SSL step may fall through to a synchronous patch download, which delays every step
		// after it.
		installSslCertificate();
		
		configureSyslog();
				
		// Runs before loadUsers, so database-backed users are read only after schema creation has
		// been attempted.
		initRdbmsSchema();
		
		loadUsers();
		
		// Initialize the ClientRegistry singleton class
		ClientRegistry.getInstance();
		
		new DiskUsageMetaUpdater().startBackgroundUpdate();
	
		// Constructed only for its constructor's effects; the instance is not kept.
		new AppSettingsInitializer();
		
		// Initialize the alert notifier
		AlertNotifier.getInstance();
		
		// Only sessions whose worker has permission level 2 are granted access
		FolderManager.getInstance().setPermissionManager(new PermissionManager() {
			
			@Override
			public boolean isHalaal( HttpServletRequest request, String folder ) {
				AdminWorker sw;
				
				// getSession() creates a session if there is none, so such a request reaches the
				// null check and is refused; an attribute of another type would throw
				// ClassCastException.
				sw = (AdminWorker)request.getSession().getAttribute(StringDecoder.decode(""));
				
				if ( sw==null )
					return false;
				
				// Exactly 2 is required; any other level, higher or lower, returns false.
				if ( sw.getPermissionLevel()==2 )
					return true;
				
				return false;
			}
		});
		
		// Copies an AppConfig value, with a default, into a JVM-wide System property.
		System.setProperty(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")));
		// A fallback is set only when the property is still absent.
		if (System.getProperty(StringDecoder.decode("")) == null)
			System.setProperty(StringDecoder.decode(""), "");
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Handlers are registered after the System properties above are set.
		registerServletHandlers();
		
		System.setProperty(StringDecoder.decode(""), "");
		// closeAllConnections is called on the shared pool only when RDBMS is enabled.
		if (StaticConfig.getInstance().isRdbmsEnabled())
			ConnectionPool.getSharedInstance().closeAllConnections();
		
		// The run mode changes only after the handlers are registered and the pool step above.
		RunMode.getInstance().setMode(1);
		
		ensureDataDirectory();
		
		// Register the daily tasks with the end of day runner
		EndOfDayRunner.getInstance().addTask(new DailyMaintenanceTask());
		// Both tasks are added to the same EndOfDayRunner; UpdateChecker is passed as its
		// singleton instance.
		EndOfDayRunner.getInstance().addTask(UpdateChecker.getInstance());
		
		
		// The listener is set after initVersionInfo has run near the top of run().
		VersionManager.getInstance().setListener(new ConfigDefaultsApplier());
		
		new CBrand().resubmitCustomizationRequestToVelroniaMT();
		
		RequestGuard.getInstance().swapHandler(new ReadOnlyRequestHandler());

		new TrialStartRecorder();
		
		// Get notified when the app settings are saved
		AppConfig.getInstance().addSaveListeners(BackupScheduler.getInstance());
		
		// BackupScheduler is registered as a save listener first, then its license check,
		// background cleanup, DRMonitor creation and periodic task start run in that order.
		BackupScheduler.getInstance().checkLicenseDue();
		
		BackupScheduler.getInstance().runCleanupAsync();
		
		DRMonitor.getInstance();
		
		BackupScheduler.getInstance().startPeriodicTask();
		
		new InternalRequestFilter();
				
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// ========================================================
		// Run maintenance tasks
		// ========================================================
		new MaintenanceRunner().runTasks();
		// The diagnostics email is sent after runTasks returns on this thread.
		AlertNotifier.getInstance().sendDiagnosticsEmail();
		
		DiscoveryRegistrar.getInstance();
		
		// Unlike most calls in this class, the source argument is a string rather than this.
		LoggingFW.log(10000, "", StringDecoder.decode("") );
		
		// ==========================================================================================================
		// Make sure the required configuration values exist
		// ==========================================================================================================		
		if (!AppConfig.getInstance().isConfigured(""))
			try {
				// The first missing value is added; any InvalidInputException is ignored.
				AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), (short) 4);
			} catch (InvalidInputException e) {
			}
		if (!AppConfig.getInstance().isConfigured(""))
			try {
				// The second missing value is set through setConfigValue instead of being added;
				// exceptions are ignored.
				AppConfig.getInstance().setConfigValue("", StringDecoder.decode(""), (short) 4);
			} catch (InvalidInputException e) {
			}
		
		// -5555 serves as a marker default: the block runs only when getIntValue returns that
		// default, for example when the value is not configured.
		if (AppConfig.getInstance().getIntValue(StringDecoder.decode(""), -5555)==-5555) {
			try {
				// Same update-then-add pattern as earlier, but with 2 as the short argument; a
				// failure is logged with the exception message.
				if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), StringDecoder.decode("")))
					AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), (short) 2);
			} catch (InvalidInputException iie) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + iie.getMessage());
			}			
		}
			
		// Runs after loadUsers, once users have been loaded.
		DeleteRetentionCleaner.migrateAllUsers();

		CloudManager.getInstance().checkLibrariesAsync();
		
		// The returned config file is discarded; the call is made for its effects.
		new ConfigBootstrap().getConfigFile();	
		
		// Run throughput monitor
		ThroughputMonitor.getInstance();
		
		// Run memory monitor
		MemoryMonitor.getInstance();
		
		// Runs late, after the temp directory, logging and data directory steps above.
		migrateLegacyFiles();
		
		// Register the certificate renewer.
		new SyncrifyLetsEncrypt().registerAutoRenewWithEndOfDayTask();
		
		new BandwidthFixer().scheduleFix();
		
		AutoRestartManager.getInstance();
		
		// Start the Group report scheduler
		GroupReportScheduler.getInstance();
						
		// Stores a fixed decoded value in the SessionValue singleton.
		String SM = StringDecoder.decode(""); 
		SessionValue.getInstance().setValue(SM);				
		
		// =========================================================
		// Set the handlers for the Two-Factor Authentication (TFA)
		// =========================================================			
		TFAManager.getInstance().setEmailAndTotpHandlers(new EmailTfa(), new GoogleAuthenticatorTfa());
		
		// Only creates the SupportLicense singleton; the result is not kept.
		SupportLicense.getInstance();
		
		// ========================================================
		// Record the build number on first completion
		// ========================================================
		if ( !AppConfig.getInstance().isConfigured("") ) {
			// Because this checks isConfigured, later starts with a newer build leave the recorded
			// number unchanged.
			try {
				// Concatenating with "" turns the int build number into the String value that is
				// stored.
				AppConfig.getInstance().setConfigValue("", "" + VersionManager.getInstance().getBuildNumber(), (short) 2);
			} catch (InvalidInputException iie ) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}					
		}
	}

	/**
	 * <p>Copies the configured SSL keystore into the web root when needed and sets the SSL properties.
	 * If no keystore is configured, or it cannot be found, the patches are downloaded if missing.
	 */
	private void installSslCertificate() {
		String SSL_STORE_FILE, SourceFile, DestinationFile;
		
		// When nothing is configured, control goes straight to downloadPatchesIfMissing at the
		// end.
		if ( AppConfig.getInstance().isConfigured("") ) {
			SSL_STORE_FILE = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""));
			
			// ========================================================
			// Copy the keystore into the web root if the source is newer
			// ========================================================
			SourceFile		= SSL_STORE_FILE + StringDecoder.decode("");
			// The destination path is the web root directory, a separator value and the store file
			// name.
			DestinationFile	= StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("") + SSL_STORE_FILE;			
			
			File sourcefile = new File("", SourceFile);
			File destinationfile = new File (DestinationFile);

			if (sourcefile.exists()) {					
				// Copies when the destination is missing or the source is newer; e.g. source
				// modified at 2000 and destination at 1000 means a copy, while equal times reuse
				// the destination and log a warning at 30000.
				if (!destinationfile.exists() || (sourcefile.lastModified()>destinationfile.lastModified())) {
					// The old destination is removed so the copy starts from no file.
					destinationfile.delete();
					if (FileInfoTool.createDefault().copyFile(sourcefile, destinationfile, true)) {
						// SSL properties are set only after a successful copy; a failed copy logs
						// an error and returns without setting them.
						setSSLProperties(SSL_STORE_FILE);				
					} else {
						LoggingFW.log(40000, this, StringDecoder.decode("") + sourcefile + StringDecoder.decode("") + destinationfile + StringDecoder.decode(""));
					}
				} else {
					setSSLProperties(SSL_STORE_FILE);
					LoggingFW.log(30000, this, StringDecoder.decode("") + destinationfile.getAbsolutePath());					
				}
				// Every path with an existing source returns here, so patches are never downloaded
				// in that case.
				return;
			} else {
				// Without a source, an existing web-root keystore is still used.
				if (destinationfile.exists()) {
					setSSLProperties(SSL_STORE_FILE);	// Source doesn't exist, so use the file already in the web root
					return;
				} else {
					// Neither file exists, so a warning is logged and control falls through to the
					// patch download.
					LoggingFW.log(30000, this, StringDecoder.decode("") + destinationfile.getAbsolutePath() + StringDecoder.decode(""));
				}
			}
		}
		
		downloadPatchesIfMissing();		
	}
	
	/**
	 * Initialize the RDBMS schema and start the periodic connection check
	 */
	private void initRdbmsSchema() {	
		// Without RDBMS, neither the schema step nor the connection-check thread runs.
		if (!StaticConfig.getInstance().isRdbmsEnabled())
			return;
		
		DbSchemaSetup dss = new DbSchemaSetup();
		
		try {
			// A failure is logged, and the periodic connection check still starts below.
			dss.createSchema();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		startPeriodicMaintenance();						
	}
	
	/**
	 * 
	 * Load users into the memory
	 */
	private void loadUsers() {
		UserManager um;
		
		um = UserManagerFactory.getInstance().createUserManager();
		
		// The cast applies only for one persistence type; it throws ClassCastException if the
		// factory returned another UserManager for that type.
		if (um.getPersistentType().equals("")) {
			((SyncrifyDBManager) um).getAllUsers(true, 0);	// Fetch once to pre-load the users
		}		
	}
	
	/**
	 * <p>Downloads the patches synchronously if they are missing.
	 */
	private void downloadPatchesIfMissing() {
		String remoteUrl;
		
		// Each default is set only when the property is absent or empty, because the "" default
		// covers both cases.
		if (System.getProperty(StringDecoder.decode(""),"").equals("")) {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		if (System.getProperty(StringDecoder.decode(""),"").equals("")) {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		File RootFile = new File(StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode(""));
		// If this file exists under the web root, a property is set and the method returns without
		// downloading.
		if (new File(StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("")).exists()) {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		// The download happens only when a configured integer is above zero and the target is
		// missing; the parent is not null because the path starts with the web root.
		if (AppConfig.getInstance().getIntValue("", 0)>0 && !RootFile.exists()) {			
			RootFile.getParentFile().mkdirs();
			
			LoggingFW.log(40000, this, StringDecoder.decode(""));							
			remoteUrl = StaticConfig.getInstance().getPatchesRootUrl();
			// A failed download is logged once; the method returns without retrying.
			if (!HttpDownloader.download(RootFile, remoteUrl + StringDecoder.decode(""))) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
			return;
		}
	}
	
	/**
	 * <p>Starts a tiny thread that periodically checks the database connections
	 */
	private void startPeriodicMaintenance() {
		// The loop sleeps before each check, so the first connection check happens five minutes
		// after start-up and then every five minutes.
		Runnable maint = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(StringDecoder.decode(""));
				while (true) {
					try {
						// 1000*60*5 is 300,000 ms, well within int range; an interrupt only ends
						// the current wait and the loop continues.
						Thread.sleep(1000*60*5);	// Every five minutes
					} catch ( InterruptedException ie ) {
					}
					ConnectionPool.getSharedInstance().checkConnections();
					// Logged at level 10000 after each connection check.
					LoggingFW.log(10000, this, StringDecoder.decode(""));
				}							
			}
		};
		// The thread takes its daemon status from the thread that calls run(), and no reference to
		// it is kept.
		Thread MT = new Thread(maint);
		MT.start();
	}
	
	/**
	 * Register the servlet handlers
	 */
	private void registerServletHandlers() {
		ResourceEntry re;
		
		// Each of the three entries gets a normalized name, index 0 and a handler class name as
		// its key.
		re = new ResourceEntry();
		re.setName(FileUtil.normalizeName(StringDecoder.decode("")));
		re.setIndex(0);
		// A handler instance is created only to read its fully qualified class name, so its
		// constructor runs once here.
		re.setKey(new SleepHandler().getClass().getName());
		ActionDispatcher.getInstance().addEntry(re);
		
		re = new ResourceEntry();
		re.setName(FileUtil.normalizeName(StringDecoder.decode("")));
		re.setIndex(0);
		re.setKey(new Debugging().getClass().getName());
		ActionDispatcher.getInstance().addEntry(re);		

		re = new ResourceEntry();
		re.setName(FileUtil.normalizeName(StringDecoder.decode("")));
		re.setIndex(0);
		re.setKey(new ConfigHandler().getClass().getName());
		ActionDispatcher.getInstance().addEntry(re);
	}
}
