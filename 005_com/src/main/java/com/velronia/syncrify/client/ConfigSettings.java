/*
 * Starts the client: main prepares the data directory, logging and settings, then scans the
 * arguments several times. The first scan picks console logging and the version print. The second
 * runs one-shot commands that return or exit. After shared startup, the third scan opens a profile
 * window or the command-line tool. If nothing has taken over, main checks the stored value and
 * schedules launchClient on the Swing event thread. launchClient sets launchMode on the single
 * instance and starts the matching window. The static exitAfterMinutes is shared with the watchdog
 * thread.
 */
package com.velronia.syncrify.client;

import com.velronia.commons.app.TelnetC;
import com.velronia.commons.util.CommonUtil;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.TrustAllSslSetup;
import com.velronia.commons.util.logging.LogSimulator;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zip.ZipSettings;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.client.fx.SyncrifyApp;
import com.velronia.syncrify.client.command.WindowsServiceWrapper;
import com.velronia.syncrify.client.launcher.SyncAgent;
import com.velronia.syncrify.client.syncribox.SyncriBoxApp;
import com.velronia.syncrify.statviewer.BackupController;
import com.velronia.syncrify.util.LogFileLister;
import com.velronia.syncrify.util.SettingsStore;
import com.velronia.syncrify.util.VersionInfo;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import unnamed.DKey;

/**
 * Entry point of the client. Parses the command line arguments and selects
 * the launch mode of the user interface.
 */
public class ConfigSettings {

	/**
	 * Values stored in launchMode; launchClient compares launchMode with these constants and also
	 * with the literal 1, which selects the plain Swing window.
	 */
	public final static int		MODE_NONE 			= 0;
	public final static byte 	MODE_CONSOLE_ALT 	= 3;		
	public final static int		MODE_SERVICE		= 2; 		
	public final static int 	MODE_GUI 			= 3;	


	/**
	 * Bit values that checkLaunchFlags tests with a bitwise AND, so several can be combined in one
	 * argument.
	 */
	public final static byte	FLAG_SETUP 			= 1;	
	public final static byte	FLAG_SERVICE		= 2;
	public final static int 	FLAG_GUI 			= 1;	
	/**
	 * Single instance, created lazily by getInstance and shared by main, launchClient and
	 * runReflectiveHook.
	 */
	private static ConfigSettings 	me = null;

	/**
	 * Read once when the class loads; main passes it to createKeepAliveFile.
	 */
	public final static String		javaHomeProperty = System.getProperty (DKey.decode(""), DKey.decode(""));
	/**
	 * Minutes until the watchdog ends the process; any value of zero or less means startWatchdog
	 * starts no thread.
	 */
	private static int 				exitAfterMinutes 	= -1;
	public final static String		resourceBase		= CommonUtil.getDirectoryPart(DKey.decode(""));

	public static String			pendingFilePath 	= null;

	/**
	 * Starts as MODE_SERVICE but launchClient overwrites it before any launch decision is made.
	 */
	public int						launchMode			= MODE_SERVICE;

	/**************************
	 * Private Constructor.
	 */
	private ConfigSettings () { }

	/**************************
	 * Returns the single instance, creating it on first use.
	 */
	public static ConfigSettings getInstance () {
		if (me == null)
			me = new ConfigSettings();
		return me;
	}

	/**************************************************************************
	 * Checks the requested flags against the files present on this machine.
	 * 
	 * @param requestedFlags
	 * 	can either be FLAG_SETUP or FLAG_SERVICE or both. 
	 */
	public boolean checkLaunchFlags (int requestedFlags) {

		// Each requested flag is tested on its own, and the first check that finds its file
		// returns true. For example, flags 3 on a machine without the config file fall through to
		// the data file check.
		if ((requestedFlags&FLAG_SETUP) == FLAG_SETUP) 
			if (this.isConfigFilePresent())
				return true;

		if ((requestedFlags&FLAG_SERVICE) == FLAG_SERVICE) 
			if (this.isDataFilePresent())
				return true;

		if ((requestedFlags&4) == 4) 
			return false;

		return false;
	}

	/**************************
	 * Returns TRUE if the required class can be loaded.
	 */
	public static boolean isClassPresent () {
		// launchClient uses the result to drop from MODE_GUI to MODE_SERVICE when this class
		// cannot be loaded.
		String className =  DKey.decode("");
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException ee) {
			// A missing class is logged at level 30000 and reported as false instead of being
			// thrown.
			LoggingFW.log(30000, "", DKey.decode(""));
		}
		return false;
	}

	/****************************************************************************
	 * Returns TRUE if the data file exists on this platform.
	 */
	private boolean isDataFilePresent () {

		// The file is built before the platform test; its existence only counts on OS family B.
		File f = new File (System.getProperty (DKey.decode(""), DKey.decode("")), 
		DataDirManager.DATA_FILE_NAME);

		if (PlatformDetector.isOsFamilyB() == false) 
			return false;

		if (f.exists())	
			return true;

		return false;
	}

	/*******************************************************************************
	 * Return the launch mode.
	 */
	public int getLaunchMode () { return this.launchMode; }

	/*****************************************************************************
	 * Returns TRUE if the configuration file exists on this platform.
	 */
	private boolean isConfigFilePresent () {

		// On any platform other than OS family A this returns false whether or not the file
		// exists.
		if (PlatformDetector.isOsFamilyA() == false)
			return false;

		return new File (System.getProperty (DKey.decode(""), DKey.decode(""))).exists();
	}

	/**
	 * The deadline is measured from this call, not from process start, and the thread polls every
	 * 30 seconds. With exitAfterMinutes 90 the delay is 5,400,000 ms, so the exit comes up to 30 s
	 * after 90 minutes, or two minutes later still if a run is active.
	 */
	private static void startWatchdog () {

		final long startTime = System.currentTimeMillis();

		if (exitAfterMinutes <= 0) return;

		final Runnable worker = new Runnable() {

			public void run() {

				for (;;) {
					// Recomputed on every pass from the static field, so a later change to
					// exitAfterMinutes moves the deadline. The long literal keeps large values
					// from overflowing int; 40,000 minutes gives 2,400,000,000 ms, which is past
					// the int range.
					long exitDelay = exitAfterMinutes * 60000L;
					if (startTime + exitDelay < System.currentTimeMillis()) {
						
						// A running job is asked to stop and given two minutes. The process then
						// exits whether or not the job has finished.
						if (ClientConfig2.getInstance().isRunning()) {			
							ClientConfig2.getInstance().setStopRequested (true);
							LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + DKey.decode(""));
	
							// Give it two minutes before logging again and exiting.
							try { Thread.sleep (2 * 60 * 1000); } catch (InterruptedException ee) {}
							LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + DKey.decode(""));
						}
						LoggingFW.log(20000, this, AppInfo.getInstance().formatCount() + DKey.decode("") 
									+ CommonUtil.formatTime(startTime));

						System.exit (0);
					}
					try { Thread.sleep (30 * 1000); } catch (InterruptedException ee) {}
				}
			}
		};

		// The thread is created from the main thread without a daemon setting, so it inherits
		// non-daemon status and keeps the JVM alive until it calls System.exit.
		new Thread (worker).start();
	}


	/**
	 * Order matters: the data directory, log archiving, version info and settings expiry all come
	 * before any argument command runs. The normal UI path is reached only when no command returns
	 * or exits first.
	 */
	public static void main (String args[]) {
		
		// Created first so that archiveOldLogs and later steps can resolve the data directory.
		DataDirManager.getInstance();
		System.getProperty(DKey.decode(""));
		// Runs before logging is configured, using only the raw arguments.
		ConfigSettings.archiveOldLogs (args);

		new TrustAllSslSetup().disableSslChecks (DataDirManager.getInstance().getDataFile());

		VersionInfo.init();
		
		final ProcessLauncher jarLauncher = ProcessLauncher.getInstance();
		jarLauncher.setArgs(args);

		boolean skipDefaultProperties = false;
		// Log type is 0 with no arguments and 1 otherwise. It becomes 2 when the matching switch
		// is present, and the result is passed to configureLogging.
		int logType = args.length == 0 ? 0 : 1;
		boolean needConsole = true;
		// This first scan only decides console logging and log type, except for the version
		// switch, which prints the build number and exits before any further setup.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase (DKey.decode ("")) == true	||
				args[i].equalsIgnoreCase ("") == true	||
				args[i].equalsIgnoreCase ("") == true)
				needConsole = false;
			if (args[i].equalsIgnoreCase (DKey.decode ("")))
				logType = 2;
			if (args[i].equalsIgnoreCase ("")) {
				System.out.println (VersionManager.getInstance().getBuildNumber());
				System.exit (0);
				return;
			}
		}

		// Logging is set up only when no suppressing switch was seen. The property is set only
		// when absent, so a value passed with -D is kept.
		if (needConsole) {
			if (System.getProperty(DKey.decode("")) == null)
				System.setProperty (DKey.decode(""), DKey.decode(""));
			new LogConfigurator().configureLogging(logType);
		}

		System.setProperty("", DKey.decode(""));

		SettingsStore.getInstance().checkExpiry (true);

		boolean handled = false;
		// Default port, replaced by the port switch. It is used only if the server is started
		// after this loop.
		int serverPort = 53110;
		boolean startServer = false;
		// Second scan. Most branches return or exit, so only the first such command in argument
		// order runs. The watchdog, property, port and server switches only record state and let
		// the scan continue.
		for (int i = 0; i < args.length; i++) {
			final String arg = args[i];

			/** Start watch-dog to exit after n minutes */
			if (arg.equalsIgnoreCase (DKey.decode (""))) {
				try {
					// The minutes come from the next argument. A missing or non-numeric value is
					// caught and printed, and no watchdog starts. The index is not advanced, so
					// that value is also checked as a switch.
					exitAfterMinutes = Integer.parseInt (args[i+1]);
					startWatchdog();
				} catch (Throwable ee) { System.out.println (DKey.decode("") + ee.getMessage()); }
			}
			
			if (arg.equalsIgnoreCase ("")) {
				/** Consumes the next argument as a system property value */
				try { i++; System.setProperty (DKey.decode(""), args[i]); } 
				catch (IndexOutOfBoundsException ee) { System.out.println (DKey.decode("")); }
			}

			/** Setting port for microserver manually */
			if (arg.equalsIgnoreCase(DKey.decode(""))) {
				// If parsing fails, serverPort keeps its earlier value, 53110 by default.
				try { serverPort = Integer.parseInt (args[i+1]); } 
				catch (Throwable ee) { System.out.println (DKey.decode("") + ee.getMessage()); }
			}

			/** Turn on server part */
			if (arg.equalsIgnoreCase(DKey.decode("")))
				startServer = true;

			/** Installing as service */
			if (arg.equalsIgnoreCase(DKey.decode(""))) {
				WindowsServiceWrapper sw = new WindowsServiceWrapper();
				sw.installService(true);
				System.exit(0);
				return;
			}

			/** telnet command. Running the telnet client */
			if (arg.equalsIgnoreCase("")) {
				// Port and command are found anywhere in the arguments, each from the argument
				// after its switch. The defaults are an empty command and the configured server
				// port.
				String command = "";
				String port = ClientConfig.getInstance().getServerPort() + "";
				for (int j = 0; j < args.length; j++) {
					if (args[j].equalsIgnoreCase(""))  port = args[j+1];
					else if (args[j].equalsIgnoreCase(""))  command = args[j+1];
				}
				String argus [] = new String[] { command, port };
				try {
					System.out.println(DKey.decode("") + argus[0] + DKey.decode("") + argus[1]);
					System.setProperty(DKey.decode(""), DKey.decode(""));

					// After TelnetC returns or fails, main returns without the rest of the client
					// startup.
					TelnetC.main (argus);
				} catch (NullPointerException npe) {
					System.out.println(DKey.decode(""));
				} catch (Exception ee) {
					System.out.println(DKey.decode("") + ee.getMessage());
				}
				return;
			}

			if (arg.equalsIgnoreCase("")) {
				ClientSyncRunner benchMark = new ClientSyncRunner();
				benchMark.runFromArgs(args);
				return;
			}

			if (arg.equalsIgnoreCase (DKey.decode (""))) {
				final BackupController ps = new BackupController();
				ps.start();
				return;
			}

			if (arg.equalsIgnoreCase (DKey.decode (""))) {
				SyncriBoxApp.startApplication (args);
				return;
			}

			/** Running the dry run */
			if (arg.equalsIgnoreCase(DKey.decode(""))) {
				WindowsServiceWrapper sw = new WindowsServiceWrapper();
				// The two dry-run branches differ only in the boolean passed to executeDryRun;
				// each prints the result and exits with status 0.
				String result = sw.executeDryRun(true);
				System.out.println(result);
				System.exit(0);
				return;
			}

			if (arg.equalsIgnoreCase(DKey.decode(""))) {
				WindowsServiceWrapper sw = new WindowsServiceWrapper();
				String result = sw.executeDryRun(false);
				System.out.println(result);
				System.exit(0);
				return;
			}

			/** Un-installing as service */
			if (arg.equalsIgnoreCase(DKey.decode(""))) {
				WindowsServiceWrapper sw = new WindowsServiceWrapper();
				sw.uninstallService();
				System.exit(0);
				return;
			}

			if (arg.equalsIgnoreCase (DKey.decode (""))) {
			    SyncAgent.getInstance().runPlatformTasks();
				System.exit(0);
				return;
			}

			if (arg.equalsIgnoreCase (DKey.decode (""))) {
				SyncAgent.getInstance().cleanupTempFiles();
				final SupportReportSender rSender = new SupportReportSender();
				// Needs two arguments after the switch, taken in order as the two values passed to
				// sendErrorReport.
				rSender.sendErrorReport (args[i+1], args[i+2]);
				System.exit(0);
				return;
			}

			/* Running Log Simulator */
			if (arg.equalsIgnoreCase(DKey.decode(""))) {
				// Both sizes come from system properties with decoded defaults and are parsed
				// again for the printed message.
				LogSimulator ls = new LogSimulator(Integer.parseInt(
						System.getProperty(DKey.decode(""), DKey.decode(""))), 
						Integer.parseInt(System.getProperty(DKey.decode(""), DKey.decode(""))));
				ls.start();
				System.out.println (DKey.decode("") 
						+ Integer.parseInt(System.getProperty(DKey.decode(""), DKey.decode("")))
						+ DKey.decode("") + Integer.parseInt(System.getProperty(DKey.decode(""), DKey.decode(""))) + DKey.decode(""));
				return;
			}

			if (arg.equalsIgnoreCase (DKey.decode (""))) {
				DataDirManager.getInstance().installFromEnv();
				System.out.println (DKey.decode (""));
				return;
			}
			
			/* Logging stress test: three worker threads plus the main thread */
			if (arg.equalsIgnoreCase(DKey.decode(""))) {
				// Stress test: three threads start 500 ms apart and the main thread joins them,
				// each logging 500 lines at 300 ms intervals, about 150 seconds. Each thread is
				// named with the milliseconds since startTimeReal, roughly 0, 500 and 1000.
				final long startTimeReal = System.currentTimeMillis();
				final Runnable worker = new Runnable() {
					public void run() {
						final long startTime = startTimeReal;
						Thread.currentThread().setName("" + (System.currentTimeMillis() - startTime));
						for (int i = 0; i < 500; i++) {
							LoggingFW.log(20000, "", AppInfo.getInstance().formatCount() 
									+ DKey.decode("") + i + DKey.decode ("") + startTime);
							CommonUtil.sleep(300);
						}
					}
				};
				
				new Thread(worker).start();
				CommonUtil.sleep(500);
				new Thread(worker).start();
				CommonUtil.sleep(500);
				new Thread(worker).start();

				for (int k = 0; k < 500; k++) {
					LoggingFW.log(20000, "", AppInfo.getInstance().formatCount() 
							+ DKey.decode("") + k + DKey.decode ("") + startTimeReal);
					CommonUtil.sleep(300);
				}
				
				return;

			}
		}

		// Shared startup, reached only when no one-shot command returned or exited.
		System.setProperty (DKey.decode(""), new File (DataDirManager.getInstance().getDataDir(), DKey.decode("")).getAbsolutePath());
		DataDirManager.getInstance().createKeepAliveFile (javaHomeProperty);
		ClientConfig2.getInstance();

		// Applying user settings
		ClientConfig.getInstance().applySystemProperties (false);
		// The server starts when the server switch was given or the scheduler is enabled in the
		// settings.
		if (startServer || ClientConfig.getInstance().getSchedulerEnabled()) {
			FileCacheRegistry.getInstance().setEnabled(true);
			ClientKinds.startServer (serverPort, ClientKinds.SSClientType.SYNCRIFY_GUI);
		}

		ClientConfig.getInstance().updateBuildNumber();
		
		// Only a non-blank remote path is considered. If it exists it is published as a property;
		// otherwise it is logged at level 40000.
		if (ClientConfig.getInstance().getRemotePath() != null &&
				ClientConfig.getInstance().getRemotePath().trim().length() > 0) {
			File f0 = new File (ClientConfig.getInstance().getRemotePath());
			if (f0.exists())
				System.setProperty(DKey.decode(""), f0.getAbsolutePath());
			else
				LoggingFW.log(40000, "", AppInfo.getInstance().formatCount() 
						+ DKey.decode("") + f0.getAbsolutePath());

		}

		// Counting launches
		File pc_F = new File (DataDirManager.getInstance().getDataDir(),	DKey.decode(""));
		// The first getInstance call binds the counter to its file, and later no-argument calls
		// reuse it. Saving right after the increment makes every launch advance the stored
		// sequence, which TempFileManager receives.
		PersistentCounter.getInstance (pc_F.getAbsolutePath());
		int launchSeq = PersistentCounter.getInstance().increment (DKey.decode(""));
		PersistentCounter.getInstance().save();

		TempFileManager.getInstance().configure (DKey.decode(""), launchSeq);
		// The property is read as days. For example, 7 gives 604,800,000 ms as the age limit for
		// cleanup.
		TempFileManager.getInstance().cleanupAsync (
				Integer.parseInt (System.getProperty (DKey.decode(""), DKey.decode(""))) * 86400000L
		);

		LogFileLister lfl = new LogFileLister();
		lfl.archiveCurrent();

		// Third scan. The first argument ending with the profile extension opens an auto-run
		// window, and handled stops later profile arguments from opening another. The command-line
		// switch always ends the process, with a usage code when there are fewer than two
		// arguments.
		for (int i = 0; i < args.length; i++) {
			final String arg = args[i];
			if (!handled && arg.endsWith(BackupProfile.EXTENSION)) {
				LookAndFeelSetup.applyLookAndFeel();
				SyncrifyClientAutoRun run = new SyncrifyClientAutoRun(arg, args);
				run.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
				run.setTitle(new StringBuilder(String.valueOf(SettingsStore.getInstance().getPropertyWithFallback(DKey.decode(""))))
						.append(DKey.decode("")).append(VersionManager.getInstance().getFullVersion()).toString());
				run.getContentPane().setPreferredSize(run.getSize());
				run.pack();
				run.setLocationRelativeTo(null);
				run.setVisible(true);
				run.startProcessing();
				handled = true;
				System.setProperty("", DKey.decode(""));
			} else if (arg.equalsIgnoreCase(DKey.decode(""))) {
				SyncrifyCli cli = new SyncrifyCli();
				if (args.length < 2) {
					cli.printUsage();
					System.exit(SyncrifyCli.EXIT_USAGE);
					return;
				}
				System.setProperty("", DKey.decode(""));
				int exitCode = cli.execute(args);
				handled = true;
				System.exit(exitCode);
			}
			// The scan continues after a profile is handled, so this switch is seen at any
			// position.
			if (arg.equals (DKey.decode ("")))
				skipDefaultProperties = true;
		}
		
		// When a profile window was opened, main returns and that window keeps the application
		// running.
		if (handled == true)
			return;
		
		// The result decides whether UIManager gets localized strings and is passed on to
		// launchClient.
		boolean lookFeelMan = LookAndFeelSetup.applyLookAndFeel();
		if (skipDefaultProperties == false) {
			System.setProperty (DKey.decode(""),	DKey.decode(""));
			System.setProperty (DKey.decode(""), "");
		}
		try {
			if (lookFeelMan == true) {
				// Any failure while setting UIManager strings is printed, and startup continues.
				UIManager.put (DKey.decode(""), Messages.getInstance().getString(DKey.decode("")));
				UIManager.put (DKey.decode(""), Messages.getInstance().getString(DKey.decode("")));
				UIManager.put (DKey.decode(""), Messages.getInstance().getString(DKey.decode("")));
				UIManager.put (DKey.decode(""), Messages.getInstance().getString(DKey.decode("")));
				UIManager.put (DKey.decode(""), Messages.getInstance().getString(DKey.decode("")));
			} else {
				System.err.println(DKey.decode(""));
			}
		} catch (Throwable ee) {
			System.err.println(DKey.decode("")+ ee.getClass().getName() 
					+ DKey.decode("") + ee.getMessage());
		}

		// A true result only follows System.exit; a passed or absent check returns false, and
		// startup continues.
		if (checkSessionToken())
			return;
		
		if (PlatformDetector.isOsFamilyB())
			new DockIconSetter().applyIcon();	

		// Copied into final locals so the anonymous Runnable can read them.
		final String args2[] = args;
		final boolean lookFeelMan2 = lookFeelMan;
		
		try {
			// launchClient normally runs on the event dispatch thread. If scheduling throws, it
			// runs directly on the main thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					launchClient(args2, lookFeelMan2);
				}
			});
		} catch (Throwable ee) {
			System.err.println(DKey.decode(""));
			launchClient(args2, lookFeelMan2);
		}
	}
	
	/**
	 * Asks for the stored value up to five times. Exits the application when the
	 * prompt is cancelled or every attempt fails.
	 */
	private static boolean checkSessionToken() {
		// With no stored value there is no prompt and startup continues.
		String oldPin = SettingsStore.getInstance().getDefaultValue();
		if (oldPin == null || oldPin.isEmpty()) {
			return false;
		}
		
		// Up to five prompts. Cancelling exits with status 1, and a match continues startup. For
		// example, four wrong entries and then a correct one continues.
		for (int i = 0; i < 5; i++) {
			String newPin = CommonUtil.askInput(null, "", "");
			if (newPin == null) {
				System.exit(1);
				return true;
			}
	        if (newPin.equals(oldPin)) {
	        	return false;
	        }
			CommonUtil.showMessage(null, DKey.decode(""));
	        // i equal to 4 is the fifth mismatch, which ends the process after the message.
	        if (i >= 4) {
	        	System.exit(1);
	        	return true;
	        }
		}
		return false;
	}

	/**
	 * Returns early on certain switches. It logs the arguments when debug is on, returns early on
	 * a second set of switches, and skips everything when a marker file exists. Otherwise it
	 * deletes old files with two prefixes from the data directory and compresses the dated file
	 * into a dated archive.
	 */
	public static void archiveOldLogs(String args[]) {
		
		for (String arg: args) {
			if (arg.equalsIgnoreCase("") || arg.equalsIgnoreCase("") || arg.equalsIgnoreCase(""))
				return;
		}
		
		if (LoggingFW.isDebugEnabled("")) {
			if (args != null && args.length > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < args.length; i++) {
					sb.append(DKey.decode("")).append(args[i]).append(DKey.decode(""));
				}
				LoggingFW.log(10000, "", AppInfo.getInstance().formatCount() + sb.toString());

			}
		}
		if (args != null && args.length > 0) {	
			for (int i = 0; i < args.length; i++) {	
				if (args[i].equalsIgnoreCase(DKey.decode("")) || args[i].equalsIgnoreCase(DKey.decode("")) ||
					args[i].equalsIgnoreCase(DKey.decode("")))
					return;
			}
		}

		File f = new File (DataDirManager.getInstance().getDataDir(), DKey.decode(""));
		if (f.exists()) return;

		File toBeArchived = new File (DataDirManager.getInstance().getDataDir(), 
				DKey.decode("") + CommonUtil.getDateStamp() + DKey.decode(""));

		File zipName = new File (DataDirManager.getInstance().getDataDir(), 
				DKey.decode("") + CommonUtil.getDateStamp() + DKey.decode(""));

		File dir = toBeArchived.getParentFile();
		// The parent of the dated file is the data directory. listFiles gives null when that
		// directory cannot be listed, and a message is printed instead.
		File [] logFiles = dir.listFiles();
		if (logFiles == null) {
			System.out.println (DKey.decode(""));
			return;
		}
		
		// Delete matching files older than one day
		for (File f1: logFiles) {
			if (f1.getName().startsWith(DKey.decode("")) ||
				f1.getName().startsWith(DKey.decode(""))) {
				// One day is 86,400,000 ms, which fits in int arithmetic before being compared
				// with the long timestamps.
				if (f1.lastModified() < System.currentTimeMillis() - (24 * 60 * 60 * 1000))
					f1.delete();
			}
		}
		
		// Compression runs only after the deletion pass over the directory.
		CommonUtil.compress (toBeArchived.getAbsolutePath(), zipName.getAbsolutePath());
	}
	
	private static final String emptyTokenA="";
	private static final String emptyTokenB="";
	private static final String emptyTokenC="";
	private static final String emptyTokenD="";
	private static final String emptyTokenE="";
	private static final String emptyTokenF="";
	static final String emptyTokenG="";
	private static final String emptyTokenH="";

	

	/**
	 * Appends the profile extension to the timestamp and formats the server name with an empty
	 * second argument. It adds a decoded suffix when user validation is requested, then leaves the
	 * final query to BackupRunner.buildQuery.
	 */
	public static String buildQueryString (String generatedQuery, String key, String secret, 
		String timeStamp, boolean bValidateUser) {
	
		timeStamp += BackupProfile.EXTENSION;
		BackupRunner br = new BackupRunner (null);
		BackupExecutor t = new BackupExecutor();
		String query = t.formatServerName (generatedQuery, "");
		if (bValidateUser)
			query += DKey.decode("");
		return br.buildQuery (query, key, secret, timeStamp);
	}
	
	
	/**
	 * Loads a class by reflection, calls its static factory method and then a
	 * method on the returned object.
	 */
	private boolean runReflectiveHook() {
		// The class is loaded and initialized through this class's loader. A public no-argument
		// static method gives an object, on which a second public no-argument method is called.
		// Any Throwable gives false, which launchClient treats as the GUI being unavailable.
		LoggingFW.log(20000, "", AppInfo.getInstance().formatCount() + DKey.decode("")
				+ System.getProperty (DKey.decode("")));
		try {
			final String aKeyClass = DKey.decode("");
	        Class aKeyClazz = Class.forName (aKeyClass, true, getClass().getClassLoader());

	        Method theMethod 	= aKeyClazz.getMethod (DKey.decode(""));
	        theMethod.setAccessible (false);
	        
			Object aKeyObj 	= theMethod.invoke (null);
			Method startMethod = aKeyClazz.getMethod(DKey.decode(""));
	        startMethod.invoke(aKeyObj);
	        
	        return true;

		} catch (Throwable ee) {
			// For an InvocationTargetException the inner exception's message is logged as well,
			// before the general log line below.
			if (ee instanceof InvocationTargetException) {
				Throwable te = ((InvocationTargetException)ee).getTargetException();
				String m = te.getMessage();

				LoggingFW.log(40000, "", DKey.decode("") + ee.getClass().getName() + DKey.decode ("")
						+ ee.getMessage() + DKey.decode("") + m, ee);
			}
        	LoggingFW.log(40000, "", DKey.decode("") + ee.getClass().getName() + DKey.decode ("")
					+ ee.getMessage(), ee);
		}
		return false;
		
	}
	
	/**
	 * The starting mode comes from the configured queue length. A property can force 2, and an
	 * unsupported runtime forces 1. Mode 0 becomes GUI, and GUI without its class becomes SERVICE.
	 * SERVICE survives only when both config files are absent, the runtime is supported, the class
	 * is available and the property does not match; otherwise the mode is 1.
	 */
	private static void launchClient (String args [], boolean lookFeelMan) {
		int cliType = ClientConfig.getInstance().getQueueLength();
		if (System.getProperty(DKey.decode(""), "").equals(DKey.decode(""))) {
			cliType = 2;
		}
		
		if (!ZipSettings.isSupportedRuntime()) {
			LoggingFW.log(20000, "", DKey.decode(""));
			cliType = 1;
		}
		
		ConfigSettings.getInstance().launchMode = cliType;
		
		// With queue length 0 and the class present, the mode becomes 3, MODE_GUI.
		if (ConfigSettings.getInstance().launchMode == ConfigSettings.MODE_NONE)
			ConfigSettings.getInstance().launchMode = ConfigSettings.MODE_GUI;
		
		if (ConfigSettings.getInstance().launchMode == ConfigSettings.MODE_GUI) {
			if (!ConfigSettings.isClassPresent())
				ConfigSettings.getInstance().launchMode = ConfigSettings.MODE_SERVICE;
		}
		
		if (ConfigSettings.getInstance().launchMode == ConfigSettings.MODE_SERVICE) {
			
			boolean profileCheck = false;
			File configFile = new File (DataDirManager.getInstance().getDataDir(), DKey.decode(""));
			if (configFile.exists() == false) {
				File configFile2 = new File (DataDirManager.getInstance().getDataDir(), DKey.decode(""));
				if (configFile2.exists() == false) profileCheck = true;				
			} 
			if (profileCheck == true) {
				if (ZipSettings.isSupportedRuntime()) profileCheck = true;
				else profileCheck = false;
			}
			
			if (CommonUtil.isClassAvailable(DKey.decode("")) == false) {
				LoggingFW.log(20000, "", DKey.decode(""));
				profileCheck = false;
			}
			
			String lu = System.getProperty (DKey.decode(""), "");
			if (lu.equalsIgnoreCase(DKey.decode(""))) {
				LoggingFW.log(20000, "", DKey.decode(""));
				profileCheck = false;
			}
			
			if (profileCheck == false)
				ConfigSettings.getInstance().launchMode = 1;
			
		}
		
		System.setProperty ("", "");
		final String appTitle = new StringBuilder(String.valueOf(SettingsStore.getInstance().getPropertyWithFallback(DKey.decode("")))).append(DKey.decode("")).append(VersionManager.getInstance().getFullVersion()).toString();
		
		ConfigSettings.getInstance();
		// Deletes activity logs older than the number read from a property, parsed as an integer.
		new ActivityLogManager().deleteFilesOlderThan(Integer.parseInt(System.getProperty("", DKey.decode(""))));
	
		if (ConfigSettings.getInstance().launchMode == ConfigSettings.MODE_GUI) {
			
			// A failed hook switches to MODE_SERVICE after the profile checks have run, so this
			// fallback skips those checks.
			if (ConfigSettings.getInstance().runReflectiveHook()) {
				try {
					if (lookFeelMan) {

						TrayManager trayManager = new TrayManager();
						// The tray icon is installed only when the look and feel was applied.
						trayManager.installTrayIcon();
						trayManager.showTrayInfo();

						// The Swing instance is created here only on OS families A and B.
						if (PlatformDetector.isOsFamilyA() || PlatformDetector.isOsFamilyB()) {
							SyncrifyClientSwing.assignCaptionValues();
							SyncrifyClientSwing.getInstance();
						}

					} else {
						System.err.println(DKey.decode (""));
					}

				} catch (Throwable ee) {
					
					System.err.println(DKey.decode ("") + ee.getClass().getName() 
							+ DKey.decode("") + ee.getMessage());
				}
				
			} else {
				ConfigSettings.getInstance().launchMode = ConfigSettings.MODE_SERVICE;
			}
			
			
		} 

		if (ConfigSettings.getInstance().launchMode == ConfigSettings.MODE_SERVICE) {
			
			SyncrifyClientSwing.assignCaptionValues();
			SyncrifyClientSwing.getInstance();
			// The context class loader is switched before launchApp so the other UI resolves
			// classes through the Swing client's loader.
			Thread.currentThread().setContextClassLoader(SyncrifyClientSwing.getInstance().getClass().getClassLoader());

			// Fall back to the Swing window when the other UI could not be started
			if (!SyncrifyApp.launchApp(args, appTitle)) {
				LoggingFW.log(30000, "", AppInfo.getInstance().formatCount() + DKey.decode(""));
				SyncrifyClientSwing.getInstance().initComponents();
				showMainWindow(appTitle);
			}

		} else if (ConfigSettings.getInstance().launchMode == 1) {
			SyncrifyClientSwing.assignCaptionValues();
			SyncrifyClientSwing.getInstance();
			if (!ZipSettings.isSupportedRuntime()) {
				LoggingFW.log(30000, "", AppInfo.getInstance().formatCount() + DKey.decode(""));
			}
			showMainWindow(appTitle);

		}
	}
	
	/**
	 * The current window size is set as the preferred size before pack, so pack keeps that size. A
	 * null reference centres the window on screen.
	 */
	public static void showMainWindow (String appTitle) {
		SyncrifyClientSwing.getInstance().setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		SyncrifyClientSwing.getInstance().setTitle(appTitle);
		SyncrifyClientSwing.getInstance().getContentPane().setPreferredSize(SyncrifyClientSwing.getInstance().getSize());
		SyncrifyClientSwing.getInstance().pack();
		SyncrifyClientSwing.getInstance().setLocationRelativeTo(null);
		SyncrifyClientSwing.getInstance().setVisible(true);
	}

}
