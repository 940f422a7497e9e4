/*
 * Boots and shuts down a mail server process. main loads system properties from a file and fills
 * in defaults, then creates the single ServerStarter and calls startup. startup runs a long fixed
 * sequence: console logging, SSL, the plugin start, the database, rule sets, the connector, the
 * shutdown hook and the schema. Unless the first argument selects scanner mode, it then starts the
 * mail listeners, background threads and alerts, and a PerformanceTracker records a timing after
 * each step. terminateServer runs the ordered shutdown, and the shutdown hook calls it only when
 * no termination is already under way. The flags terminationInProgress and cleanupFinished are
 * shared by these paths so shutdown work is not repeated.
 */
package com.velronia.xeams;

import com.velronia.ajaxtail.server.TailManager;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ipcountry.IpCountryLookup;
import com.velronia.commons.net.httpclient.HttpToolInstaller;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.publicsuffix.PublicSuffixList;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.CallCounter;
import com.velronia.commons.util.FileCleaner;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Hashes;
import com.velronia.commons.util.InsecureSslConfigurator;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.PerformanceTracker;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.SystemPropertiesFile;
import com.velronia.commons.util.TempFileManager2;
import com.velronia.commons.util.ZipUtil;
import com.velronia.commons.util.fileio.FileInfoTool;
import com.velronia.commons.util.fileio.FileOperations2;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.LocalDnsResolver;
import com.velronia.commons.util.net.imap.server.ImapEventDispatcher;
import com.velronia.commons.util.net.imap.server.ImapServer;
import com.velronia.commons.util.net.imap.server.OutputSink;
import com.velronia.commons.util.net.pop3.server.LogBroadcaster;
import com.velronia.commons.util.net.pop3.server.Pop3Server;
import com.velronia.commons.util.net.smtp.SmtpDispatcher;
import com.velronia.commons.util.net.smtp.SmtpNotifier;
import com.velronia.commons.util.net.smtp.server.SmtpRecordStore;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.commons.util.scheduler.TaskScheduler;
import com.velronia.livemonitor.server.LiveMonitorPubFactory;
import com.velronia.xeams.alerts.QueueAlertTask;
import com.velronia.xeams.bean.SpeedWatcher;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorRegistry;
import com.velronia.xeams.connector.ProxyListener;
import com.velronia.xeams.connector.SmtpProxyService;
import com.velronia.xeams.db.DbCleanupTask;
import com.velronia.xeams.db.DerbyServer;
import com.velronia.xeams.db.ExMAILLOG;
import com.velronia.xeams.db.SchemaInstaller;
import com.velronia.xeams.imap.ImapSessionFactory;
import com.velronia.xeams.imap.watcher.ImapWorkerRegistry;
import com.velronia.xeams.jmx.JmxInitializer;
import com.velronia.xeams.logtail.LogFileTailProvider;
import com.velronia.xeams.mea.MeaRegistry;
import com.velronia.xeams.mtasts.MtaStsManager2;
import com.velronia.xeams.pdf.SensitiveWordFilter;
import com.velronia.xeams.pop3.PopFetchService;
import com.velronia.xeams.pop3.Pop3SessionFactory;
import com.velronia.xeams.remote.SlaveFacade;
import com.velronia.xeams.renewal.AutoRenewTrigger;
import com.velronia.xeams.rulesengine.RulesDirectories;
import com.velronia.xeams.rulesengine.RulesEngine;
import com.velronia.xeams.rulesengine.RulesRegistry;
import com.velronia.xeams.rulesengine.dmarc.DmarcReportCleaner;
import com.velronia.xeams.rulesengine.reports.ReportsManager;
import com.velronia.xeams.stagingserver.ListenerServer;
import com.velronia.xeams.stagingserver.MailStagingHandler;
import com.velronia.xeams.commands.TerminationLog;
import com.velronia.xeams.extract.TextExtractor;
import com.velronia.xeams.tfa.MailTfaHandler;
import com.velronia.xeams.tfa.TotpTfaValidator;
import com.velronia.xeams.users.AutoUserProvisioner;
import com.velronia.xeams.users.UserRepository;
import com.velronia.xeams.users.UserSyncTask;
import com.velronia.xeams.util.AccessListManager;
import com.velronia.xeams.util.AlertDispatcher;
import com.velronia.xeams.util.AssociatedEmailAlert;
import com.velronia.xeams.util.BrandingSettings;
import com.velronia.xeams.util.BroadcastTemplates;
import com.velronia.xeams.util.ClusterSaveListener;
import com.velronia.xeams.util.EmailFileProcessor;
import com.velronia.xeams.util.FeatureToggle;
import com.velronia.xeams.util.LicenseManager2;
import com.velronia.xeams.util.LiveMonitorLog;
import com.velronia.xeams.util.LogFlagManager;
import com.velronia.xeams.util.MailCleanupTask;
import com.velronia.xeams.util.OutboundQueue;
import com.velronia.xeams.util.MailTool;
import com.velronia.xeams.util.NewsFeedManager;
import com.velronia.xeams.util.ScheduledMaintenance;
import com.velronia.xeams.util.ServiceLauncher;
import com.velronia.xeams.util.SettingsManager;
import com.velronia.xeams.util.StartupTasks;
import com.velronia.xeams.util.TempFileCleaner;
import com.velronia.xeams.util.TrialManager;
import com.velronia.xeams.util.UpdateManager;
import com.velronia.xeams.util.UrlFetcher;
import com.velronia.xeams.webfront.servlet.helper.LetsEncryptHelper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.catalina.util.ServerInfo;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServerStarter {

	private static final String defaultPassword = "";
	/**
	 * Set once by main just before startup runs; getInstance returns null until then, and
	 * restartServer depends on it being set.
	 */
	private static ServerStarter instance = null;
	private static final String defaultHost = "";
	private Thread connectorThread = null;
	/**
	 * startConnectorThread assigns this inside the new thread, so it can still be null just after
	 * that thread starts; stopConnectorThread does nothing while it is null.
	 */
	private ProxyListener connectorService = null;
	/**
	 * Set true only after runTimeConsumingShutdownTasks finishes both of its steps, so later calls
	 * return early; isCleanupFinished exposes it.
	 */
	private boolean cleanupFinished = false;
	/**
	 * Set on entry to terminateServer and never cleared; the shutdown hook reads it to avoid
	 * running terminateServer a second time.
	 */
	private boolean terminationInProgress = false;
	/**
	 * Created lazily by checkPlugin through reflection and reused on later attempts; the shutdown
	 * hook stops it only if it was ever created.
	 */
	private ServerControl pluginHandler;
	
	/**
	 * Fetches an expected hash with a 5-second timeout and compares it with the hash of a local
	 * file. Only when that file is missing or differs does it download a replacement into a temp
	 * file. The download is accepted only if its own hash matches, after which the local file is
	 * deleted and isSameFile is called with the temp and local file, logging an error on false and
	 * info on true. Every failure is logged, never thrown.
	 */
	protected void patchPatcherMT(){
		try {
			String s = TGlob.fetchUrl(unnamed.h.k(""), 5000); 
			if (s == null) {
				LoggingFW.log(40000, this, unnamed.h.k(""));
				return;
			}
			// Trimmed so a trailing newline in the response does not spoil the case-insensitive
			// hash comparison.
			s = s.trim();
			File f = new File("", unnamed.h.k(""));
			String s2 = f.exists() ? Hashes.hashFile(f) : "";
			if (f.exists() == false || s2.equalsIgnoreCase(s) == false) {
				File f2 = TempFileManager2.getInstance().createTempFile();
				boolean b = HttpToolInstaller.verifyFile(f2, unnamed.h.k(""));
				if (b == false) {
					LoggingFW.log(30000, this, unnamed.h.k(""));
				} else {
					String s3 = Hashes.hashFile(f2);
					// A truncated or altered download has a different hash, so it stays in the
					// temp file and only its path is logged.
					if (s3.equalsIgnoreCase(s)) {
						// The old file must be deleted first; if deletion fails, it stays in place
						// and the temp path is logged as an error.
						b = f.delete();
						if (b) {
							if (!FileInfoTool.createDefault().isSameFile(f2, f)) {
								LoggingFW.log(40000, this, unnamed.h.k("") + f2);
							} else {
								LoggingFW.log(20000, this, unnamed.h.k(""));
							}
						} else { // fail to delete
							LoggingFW.log(40000, this, unnamed.h.k("") + f2);
						}
					} else { // file hash is not matching
						LoggingFW.log(30000, this, unnamed.h.k("") + f2);
					}
				}
			}
		} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
	}
	
	/**
	 * Instantiates the ServerControl class by name on the first call, then asks it to start. Any
	 * failure, including a missing class, is logged and reported as false, so waitForWebServer can
	 * try again.
	 */
	private boolean checkPlugin() {
		try {
			
			// After a failed start the same instance is reused; if instantiation itself failed,
			// the field stays null and the next call tries again.
			if (pluginHandler == null) {
				Class c = Class.forName("");
				pluginHandler = (ServerControl) c.newInstance();
			}
			return pluginHandler.start();
			
		} catch (Throwable e) { 
			LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage());
		}
		return false;
	}

	/**
	 * Stops the staging listener and then the SMTP proxy; an exception from the first skips the
	 * second and is printed to stderr rather than logged.
	 */
	private void shutdownServices() {
		try {
			ListenerServer.getInstance().stop();
			SmtpProxyService.getInstance().stop();
			
		} catch (Exception e) { System.err.println(e.getMessage()); }
	}
	
	public boolean isCleanupFinished() {
		return this.cleanupFinished;
	}

	/**
	 * Performs two renames, each only when the old file exists and the new one does not, so an
	 * existing new file is never overwritten and repeat runs change nothing.
	 */
	private void renameLegacyFiles() {
		try {
	        File testFile = new File(unnamed.h.k(""));
	        File nuTestFile = new File(unnamed.h.k(""));
			if (testFile.exists() && nuTestFile.exists() == false) {
				testFile.renameTo(nuTestFile);
				LoggingFW.log(20000, this, unnamed.h.k(""));
			}
			testFile = new File(unnamed.h.k(""));
			nuTestFile = new File(unnamed.h.k(""));
			if (testFile.exists() && nuTestFile.exists() == false) {
				testFile.renameTo(nuTestFile);
				LoggingFW.log(20000, this, unnamed.h.k(""));
			}
		}
		catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
	}

	/**
	 * Copies every matching log file from the log directory into the archive directory, creating
	 * the archive directory if needed. It then prints the file count and the elapsed time to
	 * standard output; errors go to standard error.
	 */
	private void archiveLogs() {
		String logDir = RulesDirectories.LOG_DIR;
		final File destinationDir = new File(RulesDirectories.ARCHIVE_DIR);
		final String fileExtension = unnamed.h.k("");
		FileFilter filter = new FileFilter() {
			public boolean accept(File pathname) {
				// Lowercasing the name makes the match case-insensitive for a lowercase extension;
				// with an extension of .log, both A.LOG and a.log would pass.
				return pathname.getName().toLowerCase().endsWith(fileExtension);
			}
		};
		
		long startTime = System.currentTimeMillis();
		try {
			if (destinationDir.exists() == false) {
				destinationDir.mkdirs();
			}
			File[] logs = new File(logDir).listFiles(filter);
			FileOperations2 fops = FileInfoTool.createDefault();
			File srcFile, dstFile;

			// listFiles returns null when the log directory is missing or unreadable; then nothing
			// is copied and no summary is printed.
			if (logs != null) {
				for (int loop = 0, length = logs.length; loop < length; loop++) {
					srcFile = logs[loop];
					dstFile = new File(destinationDir, srcFile.getName());
					fops.copyFile(srcFile, dstFile, true);
				}
				String str = unnamed.h.k("") + logs.length + unnamed.h.k("")+ TGlob.formatTimeWithUnits(System.currentTimeMillis() - startTime) + unnamed.h.k(""); 
				System.out.println(str);
			}
			
		}
		catch (Throwable t) { System.err.println(unnamed.h.k("") + logDir + unnamed.h.k("") + destinationDir + unnamed.h.k("") + t.getMessage()); }
	}

	/**
	 * Looks for leftover files named by TempFileCleaner in a fixed directory. If a marker file
	 * exists, it only writes the found paths to the cleaner's log and returns. Otherwise, when at
	 * least one leftover exists, it launches a new JVM process and exits this one, so startup goes
	 * no further. With no leftovers, startup continues.
	 */
	private void checkRunningProcesses() {
		List<String> list = TempFileCleaner.getFileNamesToDelete();
		File f;
		StringBuffer sb = new StringBuffer();
		boolean b = false;
		for (Iterator<String> iter = list.iterator(); iter.hasNext();) {
			String s = iter.next(); 
			f = new File(unnamed.h.k(""), s);
			if (f.exists()) {
				// CRLF separators put one path per line in the log.
				sb.append(f.getAbsolutePath()).append("\r\n"); // add CRLF
				b = true;
			}
		}
		f = new File(""); 
		if (f.exists()) { 
			String s = sb.toString();
			// Nothing is written when no leftovers were found, even though the marker exists.
			if (sb.length() > 0) {
				TempFileCleaner.writeLog(s);
			}
			return;
		}
		if (b == false) {
			return;
		}
		// This runs from waitForWebServer, before registerShutdownHook, so this exit does not
		// trigger this class's shutdown hook.
		ServiceLauncher.startJvmProcess(1);
		System.exit(0);
	}

	/**
	 * Starts a one-off thread that waits 20 seconds and then sends the update notice, but only
	 * when both config flags are true. sendAutoUpdateNotification clears the send flag after the
	 * mail is queued, so the notice goes out once.
	 */
	private void scheduleUpdateNotification() {
		
		Runnable r = new Runnable() { 
			public void run() {
				try {
					// The pause happens on the new thread, so startup carries on meanwhile; an
					// interrupt only cuts the wait short.
					Thread.sleep(20000);
				} catch (InterruptedException e) {}
				sendAutoUpdateNotification();
			}
		};
		
		if (AppConfig.getInstance().isAutoUpdateNotificationEnabled() && 
				AppConfig.getInstance().isSendAutoUpdateNotification()) {
			new Thread(r).start();
		}
	}
	
	/**
	 * Loads system properties from the properties file and schedules its reload before anything
	 * else reads them. It then fills in two defaults and runs startup on the main thread.
	 */
	public static void main(String a[]) {
		
        SystemPropertiesFile rules = new SystemPropertiesFile();
        rules.initialize();
        rules.scheduleReload();
        
        
		// When the property is unset or blank, a number from getARandomInt(50, 5000) is replaced
		// by getPrimeNumber's result and stored, so each run gets a fresh value unless one is
		// configured.
		if (System.getProperty(unnamed.h.k(""), "").trim().length() == 0) {
			int serialId = TGlob.getARandomInt(50, 5000);
			serialId = TGlob.getPrimeNumber(serialId);
			System.setProperty(unnamed.h.k(""), "" + serialId);
		}
		// Set only when not already defined and a particular file exists, so an explicit setting
		// always wins.
		if (System.getProperty(unnamed.h.k("")) == null &&
				new File(unnamed.h.k("")).exists()) {
			System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
		}

		instance = new ServerStarter();
		instance.startup(a);
		
	}
	
	/**
	 * Runs the boot sequence in a fixed order; each perf.addRecord marks the end of a step so
	 * printWorstRecords can report the slowest. A first argument equal to the scanner keyword
	 * selects scanner mode, which returns after the licence check.
	 */
	private void startup(String[] args) {

		PerformanceTracker perf = new PerformanceTracker(unnamed.h.k(""));
		JmxInitializer.setProperties();
		// args.length is checked first, so starting with no arguments is valid and means normal
		// mode.
		boolean starScanner = args.length > 0 && args[0].equals(unnamed.h.k(""));
		
LogFlagManager.getInstance();		
		perf.addRecord(unnamed.h.k(""));
		if (starScanner) {
			System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
		}
		TempFileManager2.getInstance().configure("", 0);

		LoggingFW.log(20000, this, unnamed.h.k(""));
		LoggingFW.log(20000, this, unnamed.h.k("") + System.getProperty(unnamed.h.k("")) + 
				unnamed.h.k("") + TGlob.formatDate(System.currentTimeMillis()) + 
				unnamed.h.k("") + UpdateManager.version + unnamed.h.k("") +
				System.getProperty(unnamed.h.k("")) + unnamed.h.k("") + NetworkUtils.getHostName3());
		// Raises this log4j logger to ERROR, so its lower-level messages are dropped.
		Logger.getLogger(unnamed.h.k("")).setLevel(Level.ERROR);
		AppConfig.CURRENT_PROG = 1;

		// Redirection happens early, so console output from the later steps goes to the redirected
		// streams when redirection is on.
		configureConsoleLogging();
		perf.addRecord(unnamed.h.k(""));

		// Only logs; a host address mismatch never stops startup.
		checkHostAddress();
		new SettingsManager().migrateConfigFiles();
		
		if (System.getProperty(unnamed.h.k("")) == null) {
			System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
		}
		
		System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
		PersistentCounter.getInstance(AppConfig.getConfigPath() + unnamed.h.k(""));

perf.addRecord(unnamed.h.k(""));		
		TaskScheduler.setIntervalMinutes(10);

		if (System.getProperty(unnamed.h.k(""), unnamed.h.k("")).equalsIgnoreCase(unnamed.h.k("")) == true) { 
			System.setProperty(unnamed.h.k(""), unnamed.h.k(""));
		}
		AppConfig.getInstance().configureSSLProperties();
		
		System.setProperty(unnamed.h.k(""), AppConfig.getConfigPath() + "");
		
		// InsecureSslConfigurator is applied only when the property has the matching value; a
		// failure is logged as a warning and startup continues.
		if (System.getProperty(unnamed.h.k(""), unnamed.h.k("")).equals(unnamed.h.k(""))) {
			try {
				(new InsecureSslConfigurator()).configureInsecureSsl(null);
			} catch (Throwable t) {
				LoggingFW.log(30000, this, unnamed.h.k("") + t.getMessage());
			}
		}
		perf.addRecord(unnamed.h.k(""));
		
		new LetsEncryptHelper(null).promotePendingCertificate();
		
		// The result is ignored: after five failed plugin starts, startup continues with only an
		// error logged.
		waitForWebServer();
		perf.addRecord(unnamed.h.k(""));
		// Created before the schema is installed and before updateMaxLcid reads MAILLOG further
		// down.
		DerbyServer.getInstance();
		perf.addRecord(unnamed.h.k(""));
		initConnectorRouting();
		perf.addRecord(unnamed.h.k(""));

		// A rules engine failure is logged and startup carries on.
		try {
			RulesEngine.initialize();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage());
		}
		// Does nothing unless the connector property is set; see startConnectorThread.
		startConnectorThread();  // thread for proxy connector
		perf.addRecord(unnamed.h.k(""));
		

		// Registered after the database and the connector exist, so a later JVM exit runs
		// terminateServer over them.
		registerShutdownHook();
		perf.addRecord(unnamed.h.k(""));
		scheduleUpdateNotification();
		perf.addRecord(unnamed.h.k(""));
		StartupTasks.runAll();
		
		AppConfig.CURRENT_PROG = 1;
		// The file must be set before the first getInstance call so that the store opens this
		// file.
		SmtpRecordStore.setFile(new File(AppConfig.getConfigPath(), unnamed.h.k("")));
		SmtpRecordStore.getInstance();
		perf.addRecord(unnamed.h.k(""));
				
		OutboundQueue.getInstance();
		perf.addRecord(unnamed.h.k(""));
		ScheduledMaintenance.getInstance();
		perf.addRecord(unnamed.h.k(""));
		
		// Schema errors are logged and do not stop startup; updateMaxLcid still runs afterwards.
		SchemaInstaller aa1 = new SchemaInstaller();
		try {
			aa1.createSchema();
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		perf.addRecord(unnamed.h.k(""));
		updateMaxLcid();

		new TrialManager();
		UserRepository.getInstance().refreshInBackground(); 
		
		perf.addRecord(unnamed.h.k(""));
		DbCleanupTask.getInstance();
		MailCleanupTask.getInstance();
		UserRepository.resetInstance();
		perf.addRecord(unnamed.h.k(""));
		
		// Runs on its own thread, so IP-to-country lookups may not be ready while the following
		// steps execute.
		loadIpCountryDatabase();
		perf.addRecord(unnamed.h.k(""));
		LogFlagManager.getInstance().loadConfiguration();
		// Performance logging and its remote reporting are switched on only when the property
		// matches; otherwise they are switched off explicitly.
		if (System.getProperty(unnamed.h.k(""), "").equalsIgnoreCase(unnamed.h.k(""))) {
			LoggingFW.enablePerformanceLogging(true);
			LoggingFW.enableRemoteLoggingForPerformance("", 7500);
		} else {
			LoggingFW.enablePerformanceLogging(false);
		}
		
		TaskScheduler.getInstance();
		
		try {
			ReportsManager.getInstance().saveReportsToDatabase();
		} catch (VelroniaException e) { LoggingFW.log(40000, this, e.getMessage(), e); }
		perf.addRecord(unnamed.h.k(""));
		
		SpeedWatcher.getInstance().runScheduledTask(false);

		LicenseManager2.getInstance().checkLicenseState();
		perf.addRecord(unnamed.h.k(""));
		
		// ANYTHING THAT SHOULD NOT RUN ON A SCANNER HAPPENS LOWER DOWN
		if (starScanner == true) {
			// The shutdown hook and the connector thread started above stay in place when scanner
			// mode returns here.
			return;
		}
		
		// Each start below catches its own errors, so one failing service does not prevent the
		// next from starting.
		startConnectorThreadIfEnabled();
		perf.addRecord(unnamed.h.k(""));
		runStagingServer();
		perf.addRecord(unnamed.h.k(""));
		startPopFetch();
		perf.addRecord(unnamed.h.k(""));
		startImapServers();
		perf.addRecord(unnamed.h.k(""));
		startPop3Servers();
		perf.addRecord(unnamed.h.k(""));
		// The processor is scheduled with a 5000 ms delay, that is, 5 seconds.
		new EmailFileProcessor().scheduleRun(5000L); 
		perf.addRecord(unnamed.h.k(""));

		UserSyncTask.getInstance();
		perf.addRecord(unnamed.h.k(""));

		LicenseManager2.startRecheckThread();
		perf.addRecord(unnamed.h.k(""));
		
		CallCounter.getInstance().setSink(new AlertDispatcher());
		NewsFeedManager.getInstance();
		perf.addRecord(unnamed.h.k(""));
		LiveMonitorPubFactory.getInstance().setThePublisher(LiveMonitorLog.getInstance());
		startOffice365Sync();
		perf.addRecord(unnamed.h.k(""));
		TailManager.getInstance().setTailProvider(new LogFileTailProvider());
		// When the toggle is on, only a warning is logged; nothing else changes here.
		if (FeatureToggle.getInstance().isEnabled()) {
			LoggingFW.log(30000, this, unnamed.h.k(""));
		}
		
		perf.addRecord(unnamed.h.k(""));
		// AccessListManager is created on a separate thread only when the exclusion option is on,
		// so its creation does not hold up startup.
		if (AppConfig.getInstance().isOffice365ExcludedFromGreyListing()) {
			Runnable gl = new Runnable() { public void run() { AccessListManager.getInstance(); }};
			Thread t = new Thread(gl);
			t.start();
		}

		try {
			// Calls getInstance so the list is created here; the result of isLoaded is discarded
			// and failures are only logged.
			PublicSuffixList.getInstance().isLoaded();
		} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
		perf.addRecord(unnamed.h.k(""));
		
		AppConfig.getInstance().modifiedDefaults();
		
		LocalDnsResolver.getInstance().setSaveListener(new ClusterSaveListener());

		// Printed at this point, so the steps after it are not in the report.
		perf.printWorstRecords();
		startUpdateCheckThread();
		// Clean up every 24 hours
		TempFileManager2.getInstance().cleanupAsync(86400000L);
		new DmarcReportCleaner();

		SmtpNotifier.getInstance().addListener(new MailStagingHandler());
		ReportsManager.getInstance().setRestartNotification(false);
		new AssociatedEmailAlert().start4();
		
		SensitiveWordFilter.getInstance().startCheckAsync();
		new AlertDispatcher().scheduleReport();
		new TextExtractor().initAsync();
		
		new LetsEncryptHelper(null).ensureOpensslInstalled();
		AutoRenewTrigger.getInstance();
		
		new JmxInitializer().startJmx();
		BroadcastTemplates.getInstance();
		renameLegacyFiles();
		AppConfig.getInstance().updateServerProperties();
		{ // Two-Factor Authentication
			TwoFactorAuthManager.getInstance().initialize(new MailTfaHandler(), new TotpTfaValidator());
		}
		{
			MeaRegistry.getInstance();
			ImapWorkerRegistry.getInstance();
			SmtpDispatcher.getInstance().setHandler(MtaStsManager2.getInstance());
		}
		{
			QueueAlertTask.getInstance();
		}
		{
			AutoUserProvisioner.getInstance();
		}
		LoggingFW.log(20000, this, unnamed.h.k(""));
	}

	/**
	 * Saves the report collectors and stops the scheduled tasks. Runs only once; later calls are ignored.
	 */
	public void runTimeConsumingShutdownTasks() {
		
		if (cleanupFinished == true) {
			LoggingFW.log(20000, this, unnamed.h.k(""));
			return;
		}
		// Collectors are saved before the scheduler runs its tasks, and the flag is set only after
		// both return; an exception from either leaves the flag false, so a later call tries
		// again.
		ReportsManager.getInstance().saveCollectors(false, TGlob.calculateDateString());

		TaskScheduler.getInstance().runTasks(true);
		this.cleanupFinished = true;
		LoggingFW.log(20000, this, unnamed.h.k(""));
	}
	
	/**
	 * First lets checkRunningProcesses possibly restart the JVM. It then tries to start the plugin
	 * up to five times, sleeping 5 seconds after each failure, so the worst case waits about 25
	 * seconds before it logs an error with the web server port and returns false.
	 */
	private boolean waitForWebServer() {
		
		checkRunningProcesses();
		try {
						
			for (int attempt = 0; attempt < 5; attempt++) {
				if (checkPlugin()) {
					return true;
				}
				LoggingFW.log(30000, this, unnamed.h.k(""));
				try { Thread.sleep(5000); } catch (InterruptedException e) {}
			}
		
		} catch (Exception e) { LoggingFW.log(40000, this, e.getMessage(), e); }
		LoggingFW.log(40000, this, unnamed.h.k("") + AppConfig.getInstance().getWebServerPort());
		return false;
	}

	/**
	 * This method starts IMAP server (if enabled). It starts both secure and non-secure IMAP. It checks if 
	 * the certificate exists. 
	 */
	private void startImapServers() {

		int port = AppConfig.getInstance().getImapPort();
		int sslport = AppConfig.getInstance().getImapSSLPort();
		if (port <= 0 && sslport <= 0) { // enabled only if one port is enabled
			return;
		}
		
		try {
			// Without the certificate file, the SSL port is forced to -1, which the port check
			// above also treats as off, so only the plain port is started.
			File f = new File(AppConfig.getSSLCertificateFileName(true));
			if (!f.exists()) { // no SSL
				sslport = -1;
				LoggingFW.log(20000, this, unnamed.h.k(""));
			}
// Registered before the server starts, so IMAP protocol output from the first connection already
// reaches the debug log.
ImapEventDispatcher.getInstance().addListener(new OutputSink() {
				@Override
				public void write(String s) { LoggingFW.log(10000, "", s); }
				@Override
				public void writeLine(String s) { LoggingFW.log(10000, "", s); }
			});

			// When only SSL is configured, a plain port of 0 or less is passed through unchanged.
			ImapServer.getInstance().start(port, sslport, new ImapSessionFactory());
						
		} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
	}

	/**
	 * This method is useful in determining if the server entered into a shutdown sequence.
	 */
	public boolean isTerminationInProgress() {
		return terminationInProgress;
	}
	
	/**
	 * Preloads rule set 1, then the rule set of every non-zero profile id from
	 * ProfileSelectorRegistry; startup calls this before the connector thread starts. A null id
	 * array means only rule set 1 is loaded, and an exception from any load ends the loop and is
	 * logged.
	 */
	private void initConnectorRouting() {
		try {
			RulesRegistry.getInstance().getRuleSet(1);
			LoggingFW.log(20000, this, unnamed.h.k(""));
			int[] ids = ProfileSelectorRegistry.getInstance().getProfileIds();
			if (ids != null) {
				for (int loop = 0, length = ids.length; loop < length; loop++) {
					// Zero entries are skipped; duplicate ids are requested again.
					if (ids[loop] != 0) {
						LoggingFW.log(20000, this, unnamed.h.k("") + ids[loop]);
						RulesRegistry.getInstance().getRuleSet(ids[loop]); 
					}
				}
			}
			
		} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
	}

	/**
	 * On a new thread, refreshes the IPv4 archive when it is missing or older than 30 days, and
	 * downloads the IPv6 archive only when it is missing. It then extracts one entry from each
	 * archive and passes both to IpCountryLookup.init. Archives are saved with their bytes
	 * reversed and are reversed again on every read.
	 */
	private void loadIpCountryDatabase() {

		Runnable runnable = new Runnable() { public void run() {
			
			File zipped = new File(AppConfig.getConfigPath() + unnamed.h.k(""));
			File zipped6 = new File(AppConfig.getConfigPath() + unnamed.h.k(""));
			
			// 86400000 ms is one day, so this is 30 days; the L makes the product a long, because
			// 86400000 * 30 = 2,592,000,000 exceeds Integer.MAX_VALUE.
			long validityPeriod = 86400000 * 30L;
			long startTime = System.currentTimeMillis();
			if (zipped.exists() == false || zipped.lastModified() < System.currentTimeMillis() - validityPeriod) {
				LoggingFW.log(20000, this, unnamed.h.k(""));
				try {
					byte[] zippedBytes = UrlFetcher.fetchBytes(BrandingSettings.getInstance().getUpdateUrl() + unnamed.h.k(""));
					zippedBytes = TGlob.byteRev(zippedBytes);
					TGlob.saveBytesToFile(zipped, zippedBytes);
				} catch (VelroniaException e) {
					// A failed refresh is tolerated when an older copy exists, which then stays in
					// use; with no copy at all the thread gives up.
					if (zipped.exists() == false) {
						LoggingFW.log(40000, this, unnamed.h.k("") +
								BrandingSettings.getInstance().getProductName() + unnamed.h.k("") + e.getMessage());
						return;
					} else { 
						LoggingFW.log(40000, this, unnamed.h.k("") + e.getMessage());
					}
				}
			}
			if (zipped6.exists() == false) {
				try {
					LoggingFW.log(20000, this, unnamed.h.k(""));
					byte[] zippedBytes = UrlFetcher.fetchBytes(BrandingSettings.getInstance().getUpdateUrl() + unnamed.h.k(""));
					zippedBytes = TGlob.byteRev(zippedBytes);
					TGlob.saveBytesToFile(zipped6, zippedBytes);
				} catch (VelroniaException e) {
					// Because only a missing file triggers this download, any failure here ends
					// the thread.
					LoggingFW.log(40000, this, unnamed.h.k("") +
							BrandingSettings.getInstance().getProductName() + unnamed.h.k(""));
					return;
				}
			}
			
			try {
				ByteArrayInputStream ipV4ToCountranGZippedDatabase = new ByteArrayInputStream(
						TGlob.byteRev(TGlob.readFileToBytes(zipped)));
				
				// Initial capacities only; both buffers grow as needed.
				ByteArrayOutputStream txtOs = new ByteArrayOutputStream(2 * 1024 * 1024);
				ByteArrayOutputStream binOs = new ByteArrayOutputStream(32 * 1024);
				int size = ZipUtil.copyZipEntry(ipV4ToCountranGZippedDatabase, txtOs,  unnamed.h.k(""));
				// An empty entry is logged, but init still runs with whatever was copied.
				if (size == 0) {
					LoggingFW.log(40000, this, unnamed.h.k(""));
				}
				size = ZipUtil.copyZipEntry(new ByteArrayInputStream(
			    		TGlob.byteRev(TGlob.readFileToBytes(zipped6))), 
			    		binOs,  unnamed.h.k(""));
				if (size == 0) {
					LoggingFW.log(40000, this, unnamed.h.k(""));
				}
				
				byte[] ipv6Bytes = binOs.toByteArray();
				IpCountryLookup.init(new ByteArrayInputStream(txtOs.toByteArray()), new ByteArrayInputStream(ipv6Bytes));
				LoggingFW.log(20000, this, unnamed.h.k("") + (System.currentTimeMillis() - startTime) + unnamed.h.k(""));
				
			} catch (InvalidInputException e) { 
				LoggingFW.log(40000, this, e.getMessage(), e); 
			} catch (Exception e) { 
				LoggingFW.log(40000, this, e.getMessage(), e); 
			} 

		}};
		
		Thread t = new Thread(runnable);
		t.start();
	}
	
	/**
	 * Warns when the local host's address is not among the cached interface addresses. A match
	 * returns silently, and one particular address gets only an info line with the host name. Any
	 * other address logs an error, and exceptions are logged as warnings, so startup never stops
	 * here.
	 */
	private void checkHostAddress() {
		
		try {
			InetAddress addr = null;
			addr = InetAddress.getLocalHost();
			
			if (addr == null) {
				LoggingFW.log(30000, this, unnamed.h.k(""));
				return;
			}
			String addressString = addr.getHostAddress();
			String[] ips = NetworkUtils.getCachedAddresses();
			for (int loop = 0, length = ips.length; loop < length; loop++) {
				if (ips[loop].equalsIgnoreCase(addressString)) {
					return;
				}
			}
			
			if (addressString.equalsIgnoreCase(unnamed.h.k(""))) {
				LoggingFW.log(20000, this, unnamed.h.k("") + addr.getHostName());
				return;
			}
			LoggingFW.log(40000, this, unnamed.h.k("") + addr.getHostName() + "" +
					addr.getHostAddress() + unnamed.h.k(""));
		} catch (Throwable t) { LoggingFW.log(30000, this, unnamed.h.k("") + t.getMessage()); }
	}

	/**
	 * Starts the proxy connector in its own thread if the connector system property is set.
	 */
	private void startConnectorThread() {
		if (System.getProperty(unnamed.h.k(""), "").equals("") == true) {
			return;
		}
		
		Runnable r = new Runnable() {
			public void run() {
				// Created on this thread, so connectorService stays null until the thread runs.
				connectorService = new ProxyListener();
				connectorService.listen();
			}
		};
		
		LoggingFW.log(20000, this, unnamed.h.k(""));
		this.connectorThread = new Thread(r);
		this.connectorThread.start();
	}

	/**
	 * Builds the update notice from a template file, downloading it from the update URL on first
	 * use and caching it in the config directory. It fills in the product name and the update
	 * server address and queues the mail for the admin. The send flag is cleared and saved only
	 * after routing succeeds, so any earlier return leaves it set and the notice is tried again on
	 * the next start.
	 */
	final void sendAutoUpdateNotification() {
		Hashtable ht = new Hashtable(11);
		String fileName = AppConfig.getConfigPath() + unnamed.h.k("");
		ht.put(unnamed.h.k(""), BrandingSettings.getInstance().getProductName());
		File file = new File(fileName);
		String content = null;
		if (file.exists() == false) {
			content = UrlFetcher.fetchUrl(BrandingSettings.getInstance().getUpdateUrl() + unnamed.h.k(""));
			// An empty or failed download is not cached, so the next attempt fetches it again.
			if (content != null && content.length() > 0) {
				TGlob.saveToFile(file, content);
			} else {
				LoggingFW.log(40000, this, unnamed.h.k("") + BrandingSettings.getInstance().getProductName() + unnamed.h.k(""));
				return;
			}
		}
		
		UpdateManager um = new UpdateManager();
		um.loadServerAddress();
		ht.put(unnamed.h.k(""), um.getServerAddress());
		String[] recipients = MailTool.parseAddresses(AppConfig.getInstance().getAdminEmail());
		// The message headers use only recipients[0], while routeMessage receives the full admin
		// setting.
		if (recipients == null || recipients.length == 0) {
			LoggingFW.log(40000, this, unnamed.h.k("") + AppConfig.getInstance().getAdminEmail());
			return;
		}
        
	    // Placeholders in the template are filled from ht, which by now holds the product name and
	    // the server address.
	    content = TGlob.includeFile(fileName, ht);
	    MimeMessage m1 = null;
		try {
	        m1 = MailTool.createMessage(
	        		"", 
	        		content, 
	        		BrandingSettings.getInstance().getProductName() + unnamed.h.k("") + um.getPath("") + unnamed.h.k("") + um.getRevision(""), recipients[0], "", "", 
	        		BrandingSettings.getInstance().getProductName() + unnamed.h.k(""), recipients[0], true, false, null);
	        
	        OutboundQueue.getInstance().routeMessage(
	        		new MailMessage2(EmailAddressUtil.toBytes(m1)), 
	        		AppConfig.getInstance().getAdminEmail(), true);
	        
} catch (VelroniaException ex) { 
	LoggingFW.log(40000, this, unnamed.h.k("") + ex.getMessage());
	return; 
}
        
	    AppConfig.getInstance().setSendAutoUpdateNotification(false);
	    AppConfig.getInstance().saveConfig();

	}
	
	/**
	 * Starts the POP fetch thread only when it is enabled in the config; any error is logged.
	 */
	private void startPopFetch() {

		try {
			if (AppConfig.getInstance().isPopFetchEnabled() == false) {
				return;
			}
			LoggingFW.log(10000, this, unnamed.h.k(""));
			PopFetchService.getInstance().startThread();

		} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
	}
	
	/**
	 * Starts the staging listener only when it is enabled; any error is logged.
	 */
	private void runStagingServer() {

		try {
			if (AppConfig.getInstance().isStagingServerEnabled() == false) {
				return;
			}
			ListenerServer.getInstance().start();
			
		} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
	}

	/**
	 * Joins the server info, build string and version number from Tomcat's ServerInfo, each after
	 * a label and separated by CRLF.
	 */
	public String getTomcatVersion() {
		return ServerInfo.getServerInfo() + "\r\n" + unnamed.h.k("") + ServerInfo.getServerBuilt() + "\r\n" + unnamed.h.k("") + ServerInfo.getServerNumber();
	}
	
	/**
	 * Brings the server down: waits for scheduled tasks, stops the services, saves reports,
	 * closes the termination writers, unregisters a cluster slave and archives the logs.
	 * 
	 * @param pw Writer to send the status - in case it's called from a client
	 * @param pass not used
	 */
	public boolean terminateServer(PrintWriter pw, String pass) {

		try {
			// Set first, so a shutdown hook firing during this run will not start a second
			// termination.
			terminationInProgress = true;
			String stars = BrandingSettings.getInstance().getImagePath();

			if (pw != null) pw.println(unnamed.h.k("") + stars + unnamed.h.k(""));
			LoggingFW.log(20000, this, unnamed.h.k("") + ServiceLauncher.lastStatus);
	
			if (pw != null) pw.println(unnamed.h.k(""));
			// Waits at most 60 seconds for running scheduled tasks; on timeout only a warning is
			// logged and shutdown continues.
			if (TaskScheduler.getInstance().awaitIdle(60000L) == false) {
				LoggingFW.log(30000, this, unnamed.h.k(""));
			}
			
			if (pw != null) pw.println(unnamed.h.k(""));
			shutdownServices();
			stopConnectorThread(); 
	
			if (pw != null) pw.println(unnamed.h.k(""));
			runTimeConsumingShutdownTasks();
	
			if (pw != null) pw.println(unnamed.h.k(""));
			TerminationLog.getInstance().closeWriters();
			
			if (pw != null) pw.println(unnamed.h.k(""));
			if (AppConfig.getInstance().isClusterSlaveEnabledOld()) {
				SlaveFacade.getInstance().terminateSlave();
			}
			
			if (pw != null) pw.println(unnamed.h.k(""));
			archiveLogs();
			DerbyServer.getInstance().testConnection();
			
			if (pw != null) { 
				pw.println(unnamed.h.k("") + stars + unnamed.h.k("")); 
				pw.println(unnamed.h.k(""));
				pw.println(unnamed.h.k(""));
				pw.println(unnamed.h.k(""));
				pw.println(unnamed.h.k(""));
				pw.println(unnamed.h.k(""));
			}
		} catch (Exception ex) { LoggingFW.log(40000, this, unnamed.h.k("") + ex.getMessage()); }
		// An exception ends the sequence early and is logged; true is returned in every case.
		return true;
	}

	/**
	 * If a marker file exists, only logs and returns. Otherwise it starts a thread that calls
	 * FileCleaner.deleteMatching for two argument pairs.
	 */
	private void startOffice365Sync() {
		
		File f = new File(unnamed.h.k("")); 
		if (f.exists()) {
			LoggingFW.log(20000, this, unnamed.h.k(""));
			return;
		}
		
		Runnable ooo = new Runnable() {
			public void run() {
				FileCleaner fc = new FileCleaner();
				fc.deleteMatching(unnamed.h.k(""), unnamed.h.k(""));
				fc.deleteMatching(unnamed.h.k(""), unnamed.h.k(""));
				
			}
		};
		new Thread(ooo).start();
	}
	
	/**
	 * Null until main has created the instance.
	 */
	public static ServerStarter getInstance() { return instance; }


	/**
	 * Redirects System.out and System.err to files, unless a system property is set
	 * or console logging is disabled in the configuration.
	 */
	private void configureConsoleLogging() {
		
		if (System.getProperty(unnamed.h.k("")) != null) { // just exit
			return;
		}
		
		if (!AppConfig.getInstance().isLogConsoleStatements()) {
			System.out.println(unnamed.h.k(""));
			return;
		}
		
		try {
			// This property decides autoflush for both streams: when it matches, each println
			// flushes; otherwise output stays buffered until the buffer fills or the stream is
			// flushed.
			boolean localTimeUsed = 
				System.getProperty(unnamed.h.k(""), "").equalsIgnoreCase(unnamed.h.k(""));
			PrintStream sConsole = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(unnamed.h.k(""))), localTimeUsed); //  autoflush 
			PrintStream sConsoleErr = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(unnamed.h.k(""))), localTimeUsed); //  autoflush 
		// Both files are opened before either setter runs, so if opening either one fails, neither
		// stream is replaced.
		System.setErr(sConsoleErr);
			System.setOut(sConsole);
		} catch (IOException e) { LoggingFW.log(40000, this, e.getMessage(), e); }
		// Printed after redirection, so it goes to the new file on success and to the original
		// console on failure.
		System.out.println(unnamed.h.k(""));
		return;
	}

	/**
	 * Sets the launcher flags, runs terminateServer on the calling thread, then exits from a
	 * separate thread after 500 ms. The exit fires the shutdown hook, which sees
	 * terminationInProgress already true, skips a second termination and relaunches the JVM
	 * because jvmStarted is set.
	 */
	public void restartServer(String pass) {

        ServiceLauncher.jvmStarted = true;
        ServiceLauncher.serviceRunning = true;

        getInstance().terminateServer(null, pass);

		Runnable r = new Runnable() { public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {}
			System.exit(0);
		}};
		new Thread(r).start();
	}
	
	/**
	 * Get the file and check if it needs an update. 
	 */
	private void checkForPatch() {
		
		try {
			LoggingFW.log(10000, "", unnamed.h.k(""));
			String s = TGlob.fetchUrl(unnamed.h.k(""), 5000); 
			LoggingFW.log(10000, "", unnamed.h.k("") + s);
			if (s == null) {
				LoggingFW.log(40000, this, unnamed.h.k(""));
				return;
			}
			s = s.trim();
			File thereFile = new File(unnamed.h.k(""), unnamed.h.k(""));
			File patchFile = new File("", unnamed.h.k(""));
			// The local hash comes from thereFile, while patchFile is the file deleted and passed
			// to isSameFile.
			String s2 = thereFile.exists() ? Hashes.hashFile(thereFile) : "";
			LoggingFW.log(10000, "", unnamed.h.k("") + s2);
			if (!s2.equalsIgnoreCase(s)) {
				File tempFile = TempFileManager2.getInstance().createTempFile();
				boolean b = HttpToolInstaller.verifyFile(tempFile, unnamed.h.k(""));
				if (b == false) {
					LoggingFW.log(30000, this, unnamed.h.k(""));
				} else {
					LoggingFW.log(10000, "", unnamed.h.k("") + tempFile.getAbsolutePath()); // log entry
					String s3 = Hashes.hashFile(tempFile);
					// Only a download whose hash matches the published one is used; on a mismatch,
					// the temp file path is logged.
					if (s3.equalsIgnoreCase(s)) {
						patchFile.delete();
						if (!FileInfoTool.createDefault().isSameFile(tempFile, patchFile)) {
							LoggingFW.log(30000, this, unnamed.h.k("") + tempFile.getAbsolutePath());
						}
					} else { // file hash is not matching
						LoggingFW.log(30000, this, unnamed.h.k("") + tempFile);
					}
				}
			} else {
				LoggingFW.log(10000, "", unnamed.h.k(""));
			}
			
		} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
	}
	
	/**
	 * Check if enabled. If so, stop the connector and interrupt its thread.
	 */
	private void stopConnectorThread() {
		if (System.getProperty(unnamed.h.k(""), "").equals("") == true) {
			return;
		}
		if (this.connectorService != null) {
			connectorService.stop();
			this.connectorThread.interrupt();
		}
	}

	/**
	 * Start POP3 and POP3-over-SSL server. The SSL port is disabled when no certificate
	 * file exists.
	 */
	private void startPop3Servers() {

		// Unlike startImapServers, nothing checks whether a port is enabled; both values go to
		// startServer even when zero or negative.
		int port = AppConfig.getInstance().getPop3Port();
		int sslport = AppConfig.getInstance().getPop3SSLPort();
		
		try {
			File f = new File(AppConfig.getSSLCertificateFileName(true));
			if (!f.exists()) { // no SSL
				sslport = -1;
				LoggingFW.log(20000, this, unnamed.h.k(""));
			}
			// Registered before the server starts, so session output from the first connection is
			// logged at debug level.
			LogBroadcaster.getInstance().addListener(new OutputSink() {
				@Override
				public void writeLine(String s) { LoggingFW.log(10000, "", s); }
				@Override
				public void write(String s) { LoggingFW.log(10000, "", s); }
			});
			Pop3Server.getInstance().startServer(port, sslport, new Pop3SessionFactory());
			
		} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
	}

	/**
	 * ADD SHUTWDOWN HOOK SO THAT DIFFERENT MODULES CAN CLEAN UP NICELY
	 * 
	*/
	private void registerShutdownHook() {
		
		// Runs when the JVM exits for any reason. It finishes termination if nobody started it,
		// stops the plugin, logs, shuts down logging and saves the persistent counter. After 5
		// seconds it relaunches the JVM if jvmStarted is set, as restartServer does.
		Runnable r = new Runnable() {
			public void run() {
				
				if (terminationInProgress == false) {
					terminateServer(null, "");
				}
				
				try {
					if (pluginHandler != null) {
						pluginHandler.stop();
					}
					LoggingFW.log(20000, this, unnamed.h.k(""));
					LoggingFW.terminate();

				} catch (Throwable t ) { t.printStackTrace(); }
				
				// Outside the try, so it still runs when stopping the plugin or logging throws.
				PersistentCounter.getInstance().save();

				try { Thread.sleep(5000); } catch (InterruptedException e) {}
				if (ServiceLauncher.jvmStarted == true) {
					ServiceLauncher.launchJvm();
				}
			}
		};
		LoggingFW.log(10000, this, unnamed.h.k(""));
		Thread hook = new Thread(r);
		Runtime.getRuntime().addShutdownHook(hook);
		LoggingFW.log(10000, this, unnamed.h.k(""));
	}

	/**
	 * Delegates to SmtpProxyService.start and turns any thrown error into a logged false; startup
	 * ignores the result.
	 */
	private boolean startConnectorThreadIfEnabled() {

		try {
			return SmtpProxyService.getInstance().start();
			
		} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
		return false;
	}

	/**
	 * After a 30-second delay on its own thread, runs patchPatcherMT and then checkForPatch in
	 * that order. Each logs its own failures, and the try here catches anything that still
	 * escapes.
	 */
	private void startUpdateCheckThread() {
		
		Runnable r = new Runnable() { public void run() {
			TGlob.sleep(30000);
			LoggingFW.log(10000, "", unnamed.h.k(""));
			patchPatcherMT();
			LoggingFW.log(10000, "", unnamed.h.k(""));
			try {
				checkForPatch();
				LoggingFW.log(10000, "", unnamed.h.k(""));
				
			} catch (Throwable t) { LoggingFW.log(40000, this, unnamed.h.k("") + t.getMessage()); }
			
		}};
		
		Thread t = new Thread(r);
		t.start();
	}
	
	/**
	 * Stores the highest LCID found in MAILLOG, plus one, in the persistent counter.
	 */
	private void updateMaxLcid() {
		Connection cn = null;
		try {
			// Without a connection the method returns before the try, so there is nothing to
			// release.
			cn = ConnectionPool.getInstance().getConnection();
		} catch (SQLException ex) {
			LoggingFW.log(40000, this, unnamed.h.k("") + ex.getMessage(), ex);
			return;
		}
		
		try {
			ExMAILLOG el = new ExMAILLOG(cn);
			int maxId = el.getMaxLcid() + 1;
			// For example, a MAILLOG maximum of 41 stores 42 under the counter's key.
			PersistentCounter.getInstance().updateMax(unnamed.h.k(""), maxId);
			LoggingFW.log(20000, this, unnamed.h.k("") + maxId);
			
		} catch (Exception e) { LoggingFW.log(40000, this, e.getMessage(), e); 
		} finally {
			// Released in finally, so the connection returns to the pool even when the query
			// fails.
			ConnectionPool.getInstance().release(cn);
		}
	}

}
