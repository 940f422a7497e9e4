/*
 * Runs the server's startup as one pass on the caller's thread. It first sets the locale, system
 * properties, directly reachable paths and the launch count, then plugs this application's
 * implementations into shared singletons. After that it runs SSL, server, database and user setup,
 * in that order, so configureSsl has set its system properties before configureServer calls the
 * server setup. It then starts backups, end-of-day tasks, monitors and two-factor handlers, and
 * fills config settings that are still unconfigured. The configurable service starts last.
 */
package com.velronia.syncrify;

import com.velronia.ajaxfe.audit.Auditor;
import com.velronia.ajaxfe.server.FileManager;
import com.velronia.ajaxofd.contract.PermissionManager;
import com.velronia.ajaxofd.server.FolderManager;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.httpclient.HttpDownloader;
import com.velronia.commons.server.CommandHandler;
import com.velronia.commons.tfa.TFAManager;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.TrustAllSslSetup;
import com.velronia.commons.util.fileio.FileSystemProbe;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.filter.AccessFilter;
import com.velronia.sradef.servlet.helper.WorkerFactory;
import com.velronia.sradef.servlet.helper.AdminWorker;
import com.velronia.sradef.mapping.OperationMapping;
import com.velronia.sradef.util.HandlerRegistry;
import com.velronia.sradef.util.KeyHolder;
import com.velronia.sradef.util.VersionManager;
import com.velronia.sradef.util.EndOfDayRunner;
import com.velronia.syncrify.api.db.SyncrifyDBManager;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.backup.DRMonitor;
import com.velronia.syncrify.cloud.CloudManager;
import com.velronia.syncrify.db.DbCleanupTask;
import com.velronia.syncrify.fileserver.SessionUserIdentifier;
import com.velronia.syncrify.fileserver.SyncrifyFileServer;
import com.velronia.syncrify.handler.CBrand;
import com.velronia.syncrify.handler.Debugging;
import com.velronia.syncrify.handler.SyncrifyLetsEncrypt;
import com.velronia.syncrify.monitor.MemoryMonitor;
import com.velronia.syncrify.tfa.GoogleTfaValidator;
import com.velronia.syncrify.tfa.EmailTfa;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.ConfigUpgradeListener;
import com.velronia.syncrify.util.ActivityMonitor;
import com.velronia.syncrify.util.ConnectionHandlerFactory;
import com.velronia.syncrify.util.DailyReportTask;
import com.velronia.syncrify.util.DiscoveryAnnouncer;
import com.velronia.syncrify.util.FileContentCache;
import com.velronia.syncrify.util.FilterRules;
import com.velronia.syncrify.util.SupportLicense;
import com.velronia.syncrify.util.LoginRedirectHandler;
import com.velronia.syncrify.util.MachineLicenseStore;
import com.velronia.syncrify.util.AutoRestartManager;
import com.velronia.syncrify.util.OnDemandReporter;
import com.velronia.syncrify.util.ConfigBootstrap;
import com.velronia.syncrify.util.RepositoryMetaUpdater;
import com.velronia.syncrify.util.ReportSender;
import com.velronia.syncrify.util.TrialStartRecorder;
import com.velronia.syncrify.util.ServerController;
import com.velronia.syncrify.util.SessionRegistry;
import com.velronia.syncrify.util.AppSettingsInitializer;
import com.velronia.syncrify.util.SyncMode;
import com.velronia.syncrify.util.SyncRequestFilter;
import com.velronia.syncrify.util.UpdateManager;
import com.velronia.syncrify.util.UserAuthenticator;
import com.velronia.syncrify.util.UserBandwidthFixer;
import com.velronia.syncrify.util.VersionInfo;
import com.velronia.syncrify.webaction.ConfigResetHandler;
import com.velronia.syncrify.webaction.DelayHandler;

import java.io.File;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * The only thread this class starts itself is the connection verifier; every other step runs
 * inside run on the calling thread.
 */
public class Ignition implements Runnable {


	/**
	 * Registers the web action handlers.
	 */
	private void registerHandlers() {
		// Each of the three mappings gets a fresh OperationMapping with authorization level 0, so
		// no registered mapping shares its object with the next one.
		OperationMapping sr;
		sr = new OperationMapping();
		sr.setOperation(StringDecoder.decode("")); 
		sr.setAuthorizationLevel(0);
		// The handler is instantiated only to read its class name; the factory is given the name,
		// not the instance.
		sr.setClassName(new DelayHandler().getClass().getName());
		WorkerFactory.getInstance().register(sr);	

		sr = new OperationMapping();
		sr.setOperation(StringDecoder.decode(""));
		sr.setAuthorizationLevel(0);
		sr.setClassName(new Debugging().getClass().getName());
		WorkerFactory.getInstance().register(sr);
		
		sr = new OperationMapping();
		sr.setOperation(StringDecoder.decode(""));
		sr.setAuthorizationLevel(0);
		sr.setClassName(new ConfigResetHandler().getClass().getName());
		WorkerFactory.getInstance().register(sr);
	}

	@SuppressWarnings("static-access")
	@Override
	public void run() {
		// Holds the launch count from the persistent counter, not the product build; it also seeds
		// the temp file manager and the session registry's instance number.
		int buildNumber;

		// Set Locale to English.
		if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase("")) {
			// Taken only when the property equals the compared value, ignoring case; otherwise the
			// JVM's default locale stays.
			Locale.setDefault(Locale.ENGLISH);
		}
		
		/* Disable SSL certificate checking... if requested via system property. */
		if (System.getProperty("", "").equals(StringDecoder.decode(""))) {
			// Runs only when the system property holds the decoded value; otherwise certificate
			// checking is left as it is.
			new TrustAllSslSetup().disableSslChecks(null);
		}
		
		// AccessFilter.isAllowed reports these paths as allowed from now on; addPath skips a path
		// already present, so a repeated startup adds no duplicates.
		AccessFilter.getInstance().addPath(StringDecoder.decode("")); 
		AccessFilter.getInstance().addPath(StringDecoder.decode(""));
		AccessFilter.getInstance().addPath(StringDecoder.decode(""));
		AccessFilter.getInstance().addPath(StringDecoder.decode(""));
		AccessFilter.getInstance().addPath("");

		System.setProperty("", StringDecoder.decode("")); 
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode("")); 
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode("")); 

		VersionInfo.init();

		// Update launch count and display it.
		buildNumber = PersistentCounter.getInstance().increment(StringDecoder.decode("")); 
		// Logs the product build from VersionManager next to the launch count just incremented.
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(VersionManager.getInstance().getBuildNumber()).append(StringDecoder.decode("")).append(buildNumber).toString()); 

		// Configure temp file manager
		TempFileManager.getInstance().configure(StringDecoder.decode(""), buildNumber);
		// Age is the property's day count times 86400000 ms; the long literal avoids int overflow,
		// since 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE. A non-numeric property makes
		// parseInt throw, and run does not catch it.
		TempFileManager.getInstance().cleanupAsync(86400000L * Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")))); 

		// Performance logging stays off
		LoggingFW.enablePerformanceLogging(false);

		// Set only when absent, so a value already given to the JVM wins.
		if (System.getProperty(StringDecoder.decode("")) == null) {
			System.setProperty(StringDecoder.decode(""), "");
		}
		try {
			// When setConfigValue reports false, the value did not exist to set, so it is added
			// instead.
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), StringDecoder.decode(""))) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""), (short)4);
			}
		} catch (InvalidInputException e) {
			// An invalid value is logged at level 40000 and startup continues.
			LoggingFW.log(40000, this, e.getMessage());
		}

		// If the config value is absent, fill it
		if (AppConfig.getInstance().getStringValue("", StringDecoder.decode("")) 
				.equals(StringDecoder.decode(""))) { 
			// A refused add is ignored without logging; the config keeps its prior state.
			try {
				AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), (short)4); 
			} catch (InvalidInputException e) {
			}
		}

		if (!AppConfig.getInstance().getBooleanValue("")) {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode("")); 
		}

		// Plugs this application's implementations into shared framework singletons before any
		// later step in run uses them.
		FileManager.getInstance().setServer(new SyncrifyFileServer());
		Auditor.getInstance().setUserIdentifier(new SessionUserIdentifier());
		com.velronia.sradef.config.SecurityManager.getInstance().setSecurityDelegate(new UserAuthenticator());
		SessionRegistry.getInstance().setInstanceNumber(buildNumber);
		// Static fields: they apply to every FileContentCache use from here on, not to one
		// instance.
		FileContentCache.useExternalCache = true;
		FileContentCache.cacheDirectory = ""; 
		ConnectionHandlerFactory.getInstance();
		// The instance is not stored; it is built for what its constructor does.
		new CommandHandler(null);
		configureSsl(); // Load java key store and SSL certs
		configureServer();
		initDatabase();
		loadUsers(); // Populate user repository
		// Like several getInstance calls below, the result is discarded; the call only creates the
		// singleton at this point in the order.
		MachineLicenseStore.getInstance();
		
		new RepositoryMetaUpdater().updateAllUsersAsync(); 
		new AppSettingsInitializer();
		ReportSender.getInstance();
		// Grants folder access only when the session holds an AdminWorker whose role is 2; a
		// missing attribute or any other role is refused. getSession() creates a session when the
		// request has none, and such a session lacks the attribute.
		FolderManager.getInstance().setPermissionManager(new PermissionManager() {
			@Override
			public boolean isHalaal(HttpServletRequest request, String par) { 

				// Get request context.
				AdminWorker requestContext;
				if ((requestContext = (AdminWorker) request.getSession().getAttribute(StringDecoder.decode(""))) == null) {
					return false;
				}

				// Allow only role 2
				if (requestContext.getRole() == 2) {
					return true;
				}

				return false;
			}
		});
		
		System.setProperty(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""))); 
		// Checks a property and, only when it is absent, sets it to the fixed value.
		if (System.getProperty(StringDecoder.decode("")) == null) {
			System.setProperty(StringDecoder.decode(""), ""); 
		}
		
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		registerHandlers();
		
		System.setProperty(StringDecoder.decode(""), "");

		if(StaticConfig.getInstance().isRdbmsEnabled()){
			// The pool is touched only with RDBMS enabled, matching initDatabase's own check.
			ConnectionPool.getInstance().closeIdleConnections(); // close and reopen the connections on every start
		}
		
		SyncMode.getInstance().setMode(1);
		// Reads its directory from a system property, so it follows the property settings above.
		ensureDirectoryExists();
		 
		EndOfDayRunner.getInstance().addTask(new DailyReportTask());
		EndOfDayRunner.getInstance().addTask(UpdateManager.getInstance());
		VersionManager.getInstance().setListener(new ConfigUpgradeListener());
		new CBrand().resubmitCustomizationRequestToVelroniaMT(); 		// Resubmit customization request

		HandlerRegistry.getInstance().replaceHandler(new LoginRedirectHandler());
		new TrialStartRecorder();
		// BackupManager is registered as a save listener before it refreshes its license and
		// starts runs, so any config save after this point reaches it.
		AppConfig.getInstance().addSaveListeners(BackupManager.getInstance()); // Listen to config changes
		BackupManager.getInstance().refreshLicense();
		BackupManager.getInstance().runAllAsync();
		DRMonitor.getInstance();
		BackupManager.getInstance().startCleanupLoop();
		new SyncRequestFilter();
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		new ServerController().applyConfigLimits();
				
		ReportSender.getInstance().sendStatusReport();
		DiscoveryAnnouncer.getInstance();
		
		LoggingFW.log(10000, "", StringDecoder.decode(""));
		
		
		// Fills the setting only when it is not configured; a refused add is ignored.
		if (!AppConfig.getInstance().isConfigured("")) { 
			try {
				AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), (short)4); 
			} catch (InvalidInputException e) {
			}
		}
		
		// The same guard, but writing through setConfigValue with code 4 as its third argument.
		if (!AppConfig.getInstance().isConfigured("")) { 
			try {
				AppConfig.getInstance().setConfigValue("", StringDecoder.decode(""), (short)4); 
			} catch (InvalidInputException e) {
			}
		}
		
		// -5555 is a default that no stored value is expected to equal, so the block runs only
		// when the setting has no value; a stored -5555 would also trigger it.
		if (AppConfig.getInstance().getIntValue(StringDecoder.decode(""),-5555) == -5555) { 
			try {
				if (!AppConfig.getInstance().setConfigValue(
						StringDecoder.decode(""), 
						StringDecoder.decode(""))) { 
					// Added with code 2, unlike the code 4 passed for the earlier added settings.
					AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), StringDecoder.decode(""),(short)2); 
				}			 
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString()); 
			}	
		}
	
		FilterRules.purgeLegacyFiles();
		CloudManager.getInstance().verifyProvidersAsync();
		
		// Called for its effect; the returned file is discarded.
		new ConfigBootstrap().getConfigFile();
		ActivityMonitor.getInstance();
		MemoryMonitor.getInstance();
		renameLegacyFiles();
		
		new SyncrifyLetsEncrypt().registerAutoRenewWithEndOfDayTask();
		new UserBandwidthFixer().fixBandwidthAsync();
		AutoRestartManager.getInstance();
		
		OnDemandReporter.getInstance();
		KeyHolder.getInstance().setKey(StringDecoder.decode(""));
		TFAManager.getInstance().setEmailAndTotpHandlers(new EmailTfa(), new GoogleTfaValidator());
		
		SupportLicense.getInstance();
		
		// Store the build number if not configured yet
		if (!AppConfig.getInstance().isConfigured("")) {
			try {
				// Stores the product build number as text with code 2; the isConfigured check
				// keeps any value already stored.
				AppConfig.getInstance().setConfigValue("", new StringBuilder().append(VersionManager.getInstance().getBuildNumber()).toString(), (short)2); 
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}
		}	
		
		// Started last, after every other component above is in place.
		com.velronia.syncrify.service.ConfigurableService.getInstance().start();
	}
	
	
	/**
	 * Renames each of two files to its target name when the source exists
	 * and the target does not.
	 */
	
	private void renameLegacyFiles(){
		// Throwable is caught so that no failure while renaming stops startup; it is only logged.
		try {
			File newProbeFile = new File(StringDecoder.decode("")); 
			File oldProbeFile = new File(StringDecoder.decode("")); 
			// Renames only when the target is absent, so an existing target is never overwritten
			// and a later startup does nothing.
			if (newProbeFile.exists() && !oldProbeFile.exists()) {
				newProbeFile.renameTo(oldProbeFile);
				LoggingFW.log(20000, this, StringDecoder.decode("")); 
			}
			
			File mediaPlayerFile = new File(StringDecoder.decode(""));
			File mediaPlayerHelperFile = new File(StringDecoder.decode(""));
			if(mediaPlayerFile.exists() && !mediaPlayerHelperFile.exists() ){
				 mediaPlayerFile.renameTo(mediaPlayerHelperFile);
				 LoggingFW.log(20000, this, StringDecoder.decode("")); 
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).toString()); 
		}
	}
	
	
	/**
	 * Copies the configured key store into the web root when it is newer
	 * and sets the SSL properties; otherwise prepares a key store.
	 */
	
	private void configureSsl() {

		// Without this setting, or when neither key store file exists, control falls through to
		// prepareKeyStore.
		if(AppConfig.getInstance().isConfigured("")){
			String strSslKeystore = AppConfig.getInstance().getStringValue("",StringDecoder.decode(""));
			
			// An empty parent makes java.io.File resolve the child against a system-dependent
			// default directory rather than the working directory.
			File configuredKeyStoreFile = new File("", new StringBuilder(String.valueOf(strSslKeystore)).append(StringDecoder.decode("")).toString());
			File actualKeyStoreFile = new File(new StringBuilder(String.valueOf(StaticConfig.getInstance().getWebRootDir(true))).append(StringDecoder.decode("")).append(strSslKeystore).toString());
			
			// if both exist, check timestamp of both and copy if the configured file is newer
			if(configuredKeyStoreFile.exists()) {
				// Copies when the web root copy is missing or older. For example, a configured
				// time of 2000 ms against 1000 ms copies, while equal times keep the existing
				// file.
				if ((!actualKeyStoreFile.exists()) || (actualKeyStoreFile.exists() && (configuredKeyStoreFile.lastModified() > actualKeyStoreFile.lastModified()) )) {
					// whether actual key store file exists or not, just override it
					actualKeyStoreFile.delete();
					if(FileSystemProbe.createOperations().copyFile(configuredKeyStoreFile, actualKeyStoreFile)) {
						setSSLProperties(strSslKeystore);
					}else {
						LoggingFW.log(40000, this, StringDecoder.decode("") + configuredKeyStoreFile + StringDecoder.decode("") + actualKeyStoreFile + StringDecoder.decode(""));
					}
				}else {
					setSSLProperties(strSslKeystore);
					LoggingFW.log(30000, this, StringDecoder.decode("") + actualKeyStoreFile.getAbsolutePath());
				}
				// Returning here skips prepareKeyStore once a key store is in use.
				return;
			}else if (actualKeyStoreFile.exists()){
				// Only the web root copy exists, so it is used without copying.
				setSSLProperties(strSslKeystore);
				return;
			}else {
				LoggingFW.log(30000, this, StringDecoder.decode("") + actualKeyStoreFile.getAbsolutePath() + StringDecoder.decode(""));
			}
		}
		
		prepareKeyStore(); 
		return;
	}

	/**
	 * Creates the directory named by a system property if it does not exist.
	 */
	private void ensureDirectoryExists() {
		// System.getProperty returns null when the property is absent, and new File(null) then
		// throws NullPointerException.
		File file = new File(System.getProperty(StringDecoder.decode("")));  
		if (!file.exists()) { // if not exists, try to create
			// mkdirs also creates missing parents; a failure is only logged and startup goes on.
			if (file.mkdirs()) { // if successfully created
				LoggingFW.log(20000, this, StringDecoder.decode("") + file.getAbsolutePath());  
				return;
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + file.getAbsolutePath());  
			}
		}
	}
	
	/**
	 * This method populates user repository.
	 */
	private void loadUsers(){
				// Only the database-backed kind of user manager is preloaded; the cast relies on
				// that persistent type coming from SyncrifyDBManager.
				UserManager manager = UserManagerFactory.getInstance().createUserManager();
				
				//if it is a database driven system, preload the users
				
				if(manager.getPersistentType().equals("")){ 
					((SyncrifyDBManager)manager).getAllUsers(true,0);
				}
	}
		   
	/**
	 * Runs the database task when RDBMS is enabled and starts the connection check thread.
	 */
	private void initDatabase(){
		if(!StaticConfig.getInstance().isRdbmsEnabled()){
			return;
		}
		
		DbCleanupTask task = new DbCleanupTask();
		try {
			// A failure here is logged, and the connection verifier still starts.
			task.setUpDynamicPages();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		startConnectionVerifier();
	}
	
	/**
	 * start a thread to verify the connections on a regular interval
	 * 
	 */
	private void startConnectionVerifier(){
		
		// Loops forever, sleeping 5*60*1000 = 300000 ms and then validating idle connections. An
		// interrupt only cuts the sleep short, and an SQLException is logged so the loop goes on.
		Runnable collectTokensTask = new Runnable() {	
			@Override
			public void run() {				
				Thread.currentThread().setName(StringDecoder.decode(""));
				while(true){
					try {
						Thread.sleep(5*60*1000);
					} catch (InterruptedException e) {}
					
					try {
						ConnectionPool.getInstance().validateIdleConnections();
					} catch (java.sql.SQLException e) {
						LoggingFW.log(40000, this, e.getMessage());
					}
					LoggingFW.log(10000, this, StringDecoder.decode(""));
				}
			}
		};
		
		// Not marked daemon, so the thread inherits the daemon status of the thread running
		// startup.
		new Thread(collectTokensTask).start();
	}


	/**
	 * Sets default properties, uses an existing key store in the web root, or
	 * downloads one on a new installation.
	 */
	private void prepareKeyStore() {
		File keyStoreFile;

		// Each default is applied only when its property is empty or absent.
		if (System.getProperty(StringDecoder.decode(""), "").equals("")) {  
			System.setProperty(StringDecoder.decode(""),StringDecoder.decode("")); 
		}
		if (System.getProperty(StringDecoder.decode(""), "").equals("")) {  
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode("")); 
		}
		
		// Check if keystore already exists
		keyStoreFile = new File(StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("")); 
		// Checks a file under the web root built separately from keyStoreFile; when it exists, a
		// property is set and no download happens.
		if (new File(StaticConfig.getInstance().getWebRootDir(true) + StringDecoder.decode("")).exists()) {  
			System.setProperty(StringDecoder.decode(""),StringDecoder.decode(""));    
			return;
		}

		// If installed for the first time, download the keystore file
		if (AppConfig.getInstance().getIntValue("",0) > 0 && !keyStoreFile.exists()) {  
			// Reached only when the integer setting is above 0 and keyStoreFile is absent; the
			// parent folders are created so the download has a place to write.
			keyStoreFile.getParentFile().mkdirs();
			LoggingFW.log(40000, this, StringDecoder.decode("")); 
			String rootUrl = StaticConfig.getInstance().getPatchesRootUrl();
			// A failed download is only logged; the method returns either way, leaving no key
			// store.
			if (! HttpDownloader.download(keyStoreFile, rootUrl + StringDecoder.decode(""))) { 
				LoggingFW.log(40000, this, StringDecoder.decode("")); 
			}
			return;
		}
	}
	
	protected void setSSLProperties (String strSslKeystore) {
		LoggingFW.log(20000, this,  new StringBuilder(StringDecoder.decode("")).append(strSslKeystore).toString());
		// Sets three system properties: the key store name passed in, then two config strings read
		// at call time.
		System.setProperty(StringDecoder.decode(""), strSslKeystore);
		System.setProperty(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("",""));
		System.setProperty(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("",StringDecoder.decode("")) );
	}
	
	/**
	 * Starts the server when its configuration is present
	 */
	private void configureServer(){
		//check if required configuration data is found
		if(AppConfig.getInstance().getStringValue("","").length()>0 && AppConfig.getInstance().getIntValue("",0)>0){
			// Runs only when the string setting is non-empty and the int setting is above 0;
			// otherwise the server is not set up and nothing is logged.
			CommonUtil.setupServer(AppConfig.getInstance().getStringValue(""),
							AppConfig.getInstance().getIntValue("",0),
							-1,
							"",
							AppConfig.getInstance().getStringValue("",""),
							AppConfig.getInstance().getStringValue("","")
			);
			LoggingFW.log(20000, this, StringDecoder.decode(""));
		}
	}
}
