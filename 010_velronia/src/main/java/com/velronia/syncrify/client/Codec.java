package com.velronia.syncrify.client;

import com.velronia.commons.app.TelnetC;
import com.velronia.commons.util.ConfigLoader;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.PersistentCounter;
import com.velronia.commons.util.TempFileManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.client.fx.MainApp;
import com.velronia.syncrify.client.syncribox.SyncriboxApp;
import com.velronia.syncrify.util.AppVersionSetup;
import com.velronia.syncrify.util.BackupFileFinder;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import unnamed.StringDecoder;

/**
 * This is the main entry point of the client. Depending on the arguments and
 * settings it runs a command line task or starts one of the user interfaces.
 */
public class Codec {

	public final static String hostProperty = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));

	private static final String emptyName = "";

	private static final String emptyLabel = "";

	public static final int FLAG_ONE = 1;

	public static final byte MODE_CLIENT = 1;

	public static final int MODE_NONE = 0;

	public static final int FLAG_TWO = 2;

	private static final String emptyTitle = "";

	public final static String defaultKey = FileUtil.canonicalize(StringDecoder.decode(""));

	public static final int FLAG_THREE = 3;

	static final String emptyValue = "";
	private static int exitMinutes = -1;
	private static final String emptyPath = "";

	public static String guiFlag;

	private static final String emptyKey = "";

	/** The mode in which the application should be started */
	public int mode = Codec.FLAG_TWO;

	private static final String emptyPrefix = "";

	public static final byte MODE_SERVER = 2;

	public static final byte MODE_GUI = 3;

	private static Codec instance = null;

	private static final String emptySuffix = "";

	/**
	 * Starts a thread that exits the program once the configured number of
	 * minutes has passed.
	 */
	private static void startExitTimer() {
		final long startTime = System.currentTimeMillis();

		if (exitMinutes <= 0)
			return;

		Runnable rTimer = new Runnable() {
			@Override
			public void run() {
				while (true) {
					// Check if the application needs to quit
					if (startTime + exitMinutes * 60000L < System.currentTimeMillis()) {
						// If the client is enabled then, mark it as running and give it time to finish
						if (ClientStatusManager.getInstance().isEnabled()) {
							ClientStatusManager.getInstance().setRunning(true);
							LoggingFW.log(20000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("")); //$NON-NLS-1$
							try {
								Thread.sleep(2 * 60 * 1000);
							} catch (InterruptedException e) {
							}
							LoggingFW.log(20000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("")); //$NON-NLS-1$
						}

						LoggingFW.log(20000, this, CounterState.getInstance().getValueString() + StringDecoder.decode("") + FileUtil.formatElapsed(startTime));
						System.exit(0);
					}

					try {
						Thread.sleep(30 * 1000);
					} catch (InterruptedException e) {
					}
				}
			}

		};

		new Thread(rTimer).start();

	}

	/**
	 * Builds a URL with the given parameters. Returns a String.
	 */
	public static String buildUrl(String sHostBase, String sAction, String sParams, String sUser, boolean bAuthenticate) {
		sUser = sUser + BackupProfile.PROFILE_EXTENSION;
		BackupEngine backupEngine = new BackupEngine(null);

		ServerClient sc = new ServerClient();
		String sUrl = sc.fetch(sHostBase, "");

		if (bAuthenticate) {
			sUrl += StringDecoder.decode(""); //$NON-NLS-1$
		}
		return backupEngine.build(sUrl, sAction, sParams, sUser);
	}

	/**
	 * Checks the startup conditions selected by the given bit flags.
	 */
	public boolean checkStartupFlags(int flags) {

		if ((flags & Codec.FLAG_ONE) == Codec.FLAG_ONE) {
			if (checkInstallFile())
				return true;
		}

		if ((flags & Codec.FLAG_TWO) == Codec.FLAG_TWO) {
			if (checkLocalInstall())
				return true;
		}

		// Bit 4 has no check of its own
		if ((flags & 4) == 4) {
			return false;
		}

		return false;
	}

	/**
	 * Entry point of the client.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		// Obtain the data directory, so that it is pulled into the RAM
		DataDirectory.getInstance();

		System.getProperty(StringDecoder.decode(""));

		// Rotate the log files
		rotateLogs(args);

		// Load the configuration, regardless of what is being done
		new ConfigLoader().load(DataDirectory.getInstance().getDataFile());

		// Initialize version information 
		AppVersionSetup.initVersionInfo();
		
		// Save the arguments so that we can use them later
		ProcessLauncher.getInstance().setArgs(args);

		// Set when the matching argument is found in the second pass below
		boolean bFlagArgFound = false;

		int startupMode = args.length == 0 ? 0 : 1;
		boolean bRunStartup = true;
		for (int index = 0; index < args.length; index++) {
			if (args[index].equalsIgnoreCase(StringDecoder.decode("")) || args[index].equalsIgnoreCase("")
					|| args[index].equalsIgnoreCase("")) {
				bRunStartup = false;
			}

			if (args[index].equalsIgnoreCase(StringDecoder.decode(""))) {
				startupMode = 2;
			}

			// Print the build number and quit
			if (args[index].equalsIgnoreCase("")) {
				System.out.println(VersionManager.getInstance().getBuildNumber());
				System.exit(0);
				return;
			}
		}

		if (bRunStartup) {
			new StartupTask().run(startupMode);
		}

		LicenseProperties.getInstance().initialize(true);

		boolean forceQuit = false;
		int port = 53110;

		boolean bGuiRequested = false;
		SyncrifyClientSwing.assignCaptionValues();

		for (int index = 0; index < args.length; index++) {
			String sCurr = args[index];

			// Time delay after which the program should exit
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) {
				try {
					exitMinutes = Integer.parseInt(args[index + 1]);
					startExitTimer();
				} catch (Throwable e) {
					// Parsing error? Just ignore it.
					System.out.println(StringDecoder.decode("") + e.getMessage());
				}
			}

			// Copy the next argument into a system property and skip it
			if (sCurr.equalsIgnoreCase("")) {
				try {
					index++;
					System.setProperty(StringDecoder.decode(""), args[index]);
				} catch (IndexOutOfBoundsException e) {
					System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
				}
			}

			// TCP port specified by the user
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) {
				try {
					port = Integer.parseInt(args[index + 1]);
				} catch (Throwable e) {
					System.out.println(StringDecoder.decode("") + e.getMessage());
				}
			}

			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				bGuiRequested = true;
			}

			// Install the service and start it
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) {
				new com.velronia.syncrify.client.command.WindowsServiceWrapper().installService(true);
				System.exit(0);
				return;
			}

			// Connect to the control port with the telnet client
			if (sCurr.equalsIgnoreCase("")) {
				String sArg = "";
				String sPort = "" + ClientSettings2.getInstance().getControlPort();
				for (int i = 0; i < args.length; i++) {
					if (args[i].equalsIgnoreCase("")) { //$NON-NLS-1$
						sPort = args[i + 1];
					} else if (args[i].equalsIgnoreCase("")) { //$NON-NLS-1$
						sArg = args[i + 1];
					}
				}

				String[] argsNew = new String[] { sArg, sPort };

				try {
					System.out.println(StringDecoder.decode("") + argsNew[0] + StringDecoder.decode("") + argsNew[1]); //$NON-NLS-1$
					System.setProperty(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
					TelnetC.main(argsNew);
				} catch (NullPointerException e) {
					System.out.println(StringDecoder.decode("")); //$NON-NLS-1$
				} catch (Exception e) {
					System.out.println(StringDecoder.decode("") + e.getMessage()); //$NON-NLS-1$
				}

				// We dont allow anything else in that mode, so lets return
				return;
			}

			// Run synchronization without the GUI
			if (sCurr.equalsIgnoreCase("")) {
				new SyncRunner().runSync(args);
				return;
			}

			// Start the tray status monitor
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				new com.velronia.syncrify.statviewer.TrayStatusMonitor().start();
				return;
			}

			// Start the SyncriboxApp module
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				SyncriboxApp.startApp(args);
				return;
			}

			// Dry run, results go to the console
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) {
				String sResults = new com.velronia.syncrify.client.command.WindowsServiceWrapper().executeDryRun(true);
				System.out.println(sResults);
				System.exit(0);

				return;
			}

			// Dry run, results go to the console
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				String sResults = new com.velronia.syncrify.client.command.WindowsServiceWrapper().executeDryRun(false);
				System.out.println(sResults);
				System.exit(0);

				return;
			}

			// Uninstall the service
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				new com.velronia.syncrify.client.command.WindowsServiceWrapper().uninstallService();
				System.exit(0);
				return;
			}

			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) {
				com.velronia.syncrify.client.command.ServiceCommandHandler.getInstance().performStartupChecks();
				System.exit(0);
				return;
			}

			// Upload the logs using the next two arguments
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				com.velronia.syncrify.client.command.ServiceCommandHandler.getInstance().clearTemporaryFiles();
				BackupLogUploader ul = new BackupLogUploader();
				ul.uploadLogs(args[index + 1], args[index + 2]);
				System.exit(0);
				return;
			}

			// Migrate the legacy data files
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) {
				DataDirectory.getInstance().migrateLegacyFiles();
				System.out.println(StringDecoder.decode(""));
				return;
			}

			// Logging load test from several threads
			if (sCurr.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				final long start = System.currentTimeMillis();
				final int max = 500;
				final int sleep = 300;

				Runnable rLog = new Runnable() {

					@Override
					public void run() {
						Thread.currentThread().setName("" + (System.currentTimeMillis() - start)); //$NON-NLS-1$
						for (int i = 0; i < max; i++) {
							String sMsg = CounterState.getInstance().getValueString() + StringDecoder.decode("") + i + StringDecoder.decode("") + start;
							LoggingFW.log(20000, "", sMsg);
							FileUtil.pause(sleep);
						}
					}

				};

				new Thread(rLog).start();
				FileUtil.pause(500);
				new Thread(rLog).start();
				FileUtil.pause(500);
				new Thread(rLog).start();

				for (int i = 0; i < max; i++) {
					String sMsg = CounterState.getInstance().getValueString() + StringDecoder.decode("") + i + StringDecoder.decode("") + start;
					LoggingFW.log(20000, "", sMsg);
					FileUtil.pause(sleep);
				}
				return;

			}

		} // End for

		System.setProperty(StringDecoder.decode(""), new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode("")).getAbsolutePath()); //$NON-NLS-1$ //$NON-NLS-2$

		DataDirectory.getInstance().appendToFile(hostProperty);
		ClientStatusManager.getInstance();

		ClientSettings2 cSet = ClientSettings2.getInstance();
		cSet.applySystemProperties(false);

		if (bGuiRequested || ClientSettings2.getInstance().isSslEnabled()) {
			FileCacheRegistry.getInstance().setEnabled(true);
			ClientTypes.launch(port, ClientTypes.SSClientType.SYNCRIFY_GUI);
		}

		cSet.updateBuildNumber();

		// Set the system property to the configured file if it exists
		File fMailArchive = null;
		if (cSet.getAdminEmail() != null && cSet.getAdminEmail().trim().length() > 0) {
			fMailArchive = new File(cSet.getAdminEmail());
			if (fMailArchive.exists() == true) {
				System.setProperty(StringDecoder.decode(""), fMailArchive.getAbsolutePath()); //$NON-NLS-1$
			} else {
				LoggingFW.log(40000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + fMailArchive.getAbsolutePath());
			}
		}

		// Start counter
		File fCounter = new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode(""));
		PersistentCounter.getInstance(fCounter.getAbsolutePath());
		int count = PersistentCounter.getInstance().increment(StringDecoder.decode(""));
		PersistentCounter.getInstance().save();

		TempFileManager.getInstance().configure(StringDecoder.decode(""), count);
		TempFileManager.getInstance().cleanupOlderThanAsync(Integer.parseInt(System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""))) * 86400000L);

		new BackupFileFinder().findFiles();

		// Look for a profile file or the command line option
		for (int i = 0; i < args.length; i++) {
			String s = args[i];

			if (s.endsWith(BackupProfile.PROFILE_EXTENSION) && forceQuit == false) {
				LookAndFeelSetup.applyLookAndFeel();

				final SyncrifyClientAutoRun scaFrame = new SyncrifyClientAutoRun(s, args);
				scaFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				scaFrame.setTitle(LicenseProperties.getInstance().getOrDefault(StringDecoder.decode("")) + StringDecoder.decode("") + VersionManager.getInstance().getFullVersion());
				scaFrame.getContentPane().setPreferredSize(scaFrame.getSize());
				scaFrame.pack();

				scaFrame.setLocationRelativeTo(null); // position in the center
				scaFrame.setVisible(true);
				scaFrame.startProcessing();
				forceQuit = true;
				System.setProperty("", StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (s.equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
				ConsoleBackupClient na = new ConsoleBackupClient();
				if (args.length < 2) {
					na.printUsage();
					System.exit(ConsoleBackupClient.EXIT_INVALID_ARGUMENT);
					return;
				}

				System.setProperty("", StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
				int maxThreads = na.runCommandLine(args);
				forceQuit = true;

				System.exit(maxThreads);
			}

			if (args[i].equals(StringDecoder.decode(""))) {
				bFlagArgFound = true;
			}
		}

		if (forceQuit) {
			return;
		}

		// Lets set the desired Look and Feel
		LookAndFeelSetup.applyLookAndFeel();

		if (!bFlagArgFound) {
			System.setProperty(StringDecoder.decode(""), StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
			System.setProperty(StringDecoder.decode(""), "");
		}

		UIManager.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode("")));
		UIManager.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode(""))); //$NON-NLS-1$ //$NON-NLS-2$
		UIManager.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode(""))); //$NON-NLS-1$ //$NON-NLS-2$
		UIManager.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode(""))); //$NON-NLS-1$ //$NON-NLS-2$
		UIManager.put(StringDecoder.decode(""), Localizer.getInstance().getMessage(StringDecoder.decode(""))); //$NON-NLS-1$ //$NON-NLS-2$

		if (checkSession()) {
			return;
		}

		if (OsDetector.isCategoryOne()) {
			new TaskbarIconLoader().setTaskbarIcon();
		}

		// Start the main window
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				int m = ClientSettings2.getInstance().getThreadCount();

				if (System.getProperty(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) { //$NON-NLS-1$ //$NON-NLS-2$
					m = Codec.FLAG_TWO;
				}

				// Use mode one when the JVM is not known
				if (com.velronia.commons.util.zip.JvmZipSupport.isKnownJvm() == false) {
					m = Codec.FLAG_ONE;
				}

				Codec.getInstance().mode = m;

				// A mode of 0 falls back to 3
				if (Codec.getInstance().mode == MODE_NONE) {
					Codec.getInstance().mode = Codec.FLAG_THREE;
				}

				// Mode three needs the required class to be available
				if (Codec.getInstance().mode == Codec.FLAG_THREE && Codec.isClassAvailable() == false) {
					Codec.getInstance().mode = Codec.FLAG_TWO;
				}

				if (Codec.getInstance().mode == Codec.FLAG_TWO) {
					boolean bAppEnabled = true;
					if (new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode("")).exists() == false //$NON-NLS-1$
							&& new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode("")).exists() == false) { //$NON-NLS-1$
						bAppEnabled = true;
					} else {
						bAppEnabled = false;
					}

					if (bAppEnabled) {
						bAppEnabled = com.velronia.commons.util.zip.JvmZipSupport.isKnownJvm();
					}

					if (!FileUtil.isPresent(StringDecoder.decode(""))) { //$NON-NLS-1$
						bAppEnabled = false;
					}

					if (System.getProperty(StringDecoder.decode(""), "").equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$  //$NON-NLS-2$
						bAppEnabled = false;
					}

					if (bAppEnabled == false) {
						Codec.getInstance().mode = Codec.FLAG_ONE;
					}
				}

				System.setProperty("", "");

				String sTitle = LicenseProperties.getInstance().getOrDefault(StringDecoder.decode("")) + StringDecoder.decode("") + VersionManager.getInstance().getFullVersion(); //$NON-NLS-1$ //$NON-NLS-2$
				Codec.getInstance();
				new DeleteOld().deleteFilesOlderThan(Integer.parseInt(System.getProperty("", StringDecoder.decode("")))); //$NON-NLS-1$ //$NON-NLS-2$

				if (Codec.getInstance().mode == Codec.FLAG_THREE) {
					if (Codec.getInstance().runStartupCheck()) {
						SystemTrayHandler stray = new SystemTrayHandler();
						stray.installTray();
						stray.logEnvironment();

						if (OsDetector.isCategoryZero() == true || OsDetector.isCategoryOne() == true) {
							SyncrifyClientSwing.getInstance();
						}
					} else {
						// Change mode to non GUI values
						Codec.getInstance().mode = Codec.FLAG_TWO;
					}

				}

				if (Codec.getInstance().mode == Codec.FLAG_TWO) {
					SyncrifyClientSwing.getInstance();
					Thread.currentThread().setContextClassLoader(SyncrifyClientSwing.getInstance().getClass().getClassLoader());

					if (!MainApp.launchApp(args, sTitle)) {
						LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));
						SyncrifyClientSwing.getInstance().initComponents();
						showWindow(sTitle);
						return;
					}
				} else if (Codec.getInstance().mode == Codec.FLAG_ONE) {
					SyncrifyClientSwing.getInstance();

					if (!com.velronia.commons.util.zip.JvmZipSupport.isKnownJvm())
						LoggingFW.log(30000, this, CounterState.getInstance().getValueString() + StringDecoder.decode(""));

					showWindow(sTitle);

				}

			}

		});
	}

	/**
	 * Returns true on category one systems when the file exists in the folder
	 * named by the system property.
	 */
	private boolean checkLocalInstall() {
		File fWinContinue = new File(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")), DataDirectory.userName);
		if (OsDetector.isCategoryOne() && fWinContinue.exists()) {
			return true;
		}

		return false;
	}

	public static void showWindow(String sTitle) {
		SyncrifyClientSwing.getInstance().setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		SyncrifyClientSwing.getInstance().setTitle(sTitle);
		SyncrifyClientSwing.getInstance().getContentPane().setPreferredSize(SyncrifyClientSwing.getInstance().getSize());
		SyncrifyClientSwing.getInstance().pack();
		SyncrifyClientSwing.getInstance().setLocationRelativeTo(null); // position in the center
		SyncrifyClientSwing.getInstance().setVisible(true);
	}

	/**
	 * This method rotates the log files.
	 */
	public static void rotateLogs(String[] args) {
		for (String s : args) {
			if (s.equalsIgnoreCase("") || s.equalsIgnoreCase("") || s.equalsIgnoreCase(""))
				return;
		}

		if (LoggingFW.isDebugEnabled("")) { //$NON-NLS-1$
			if (args != null && args.length > 0) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < args.length; i++) {
					sb.append(StringDecoder.decode(""));
					sb.append(args[i]);
					sb.append(StringDecoder.decode("")); //$NON-NLS-1$
				}

				LoggingFW.log(10000, "", CounterState.getInstance().getValueString() + sb.toString()); //$NON-NLS-1$
			}
		}

		// Skip the log rotation for these arguments
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase(StringDecoder.decode("")) || args[i].equalsIgnoreCase(StringDecoder.decode("")) //$NON-NLS-1$ //$NON-NLS-2$
						|| args[i].equalsIgnoreCase(StringDecoder.decode(""))) { //$NON-NLS-1$
					return;
				}
			}
		}

		File fBase = new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode("")); //$NON-NLS-1$

		if (fBase.exists()) {
			return; // Log rotation is disabled
		}

		File fSrc = new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode("") + FileUtil.timestampSuffix() + StringDecoder.decode("")); //$NON-NLS-1$ //$NON-NLS-2$
		File fDes = new File(DataDirectory.getInstance().getDataDir(), StringDecoder.decode("") + FileUtil.timestampSuffix() + StringDecoder.decode(""));

		// Clean up old files
		File fLogDir = fSrc.getParentFile();

		File[] listOfFiles = fLogDir.listFiles();
		if (listOfFiles == null) {
			System.out.println(StringDecoder.decode(""));
			return;
		}

		for (int i = 0; i < listOfFiles.length; i++) {
			if (listOfFiles[i].getName().startsWith(StringDecoder.decode(""))
					|| listOfFiles[i].getName().startsWith(StringDecoder.decode(""))) {
				if (listOfFiles[i].lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
					listOfFiles[i].delete();
				}
			}
		}

		// Copy the log to a new file
		FileUtil.copyFile(fSrc.getAbsolutePath(), fDes.getAbsolutePath());
	}

	/**
	 * This method returns the mode in which the application is operating.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Returns true on category zero systems when the file named by the system
	 * property exists.
	 */
	private boolean checkInstallFile() {

		if (OsDetector.isCategoryZero() == false)
			return false;

		File fWinContinue = new File(System.getProperty(StringDecoder.decode(""), StringDecoder.decode("")));
		if (fWinContinue.exists())
			return true;

		return false;
	}

	/**
	 * Private constructor.
	 */
	private Codec() {

	}

	/**
	 * This method returns the single instance of this class.
	 */
	public static Codec getInstance() {
		if (instance == null) {
			instance = new Codec();
		}
		return instance;
	}

	/**
	 * This method runs once on startup. It loads a class by reflection and
	 * invokes its methods; returns false if that fails.
	 */
	private boolean runStartupCheck() {
		LoggingFW.log(20000, "", CounterState.getInstance().getValueString() + StringDecoder.decode("") + System.getProperty(StringDecoder.decode(""))); //$NON-NLS-1$

		try {
			String sClassName = StringDecoder.decode(""); //$NON-NLS-1$

			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> cc = Class.forName(sClassName, true, cl);

			Method m1 = cc.getMethod(StringDecoder.decode("")); //$NON-NLS-1$
			m1.setAccessible(false);

			Object o = m1.invoke(null);
			m1 = cc.getMethod(StringDecoder.decode("")); //$NON-NLS-1$

			m1.invoke(o);
			return true;

		} catch (Throwable e1) {

			if (e1 instanceof InvocationTargetException) {
				Throwable th = ((InvocationTargetException) e1).getTargetException();
				String sMsg2 = th.getMessage();

				String sMsg = StringDecoder.decode("") + e1.getClass().getName() + StringDecoder.decode("") + e1.getMessage() + StringDecoder.decode("") + sMsg2; //$NON-NLS-1$ //$NON-NLS-2$
				LoggingFW.log(40000, "", sMsg, e1);  //$NON-NLS-1$
			}
			String sMsg = StringDecoder.decode("") + e1.getClass().getName() + StringDecoder.decode("") + e1.getMessage(); //$NON-NLS-1$ //$NON-NLS-2$
			LoggingFW.log(40000, "", sMsg, e1);  //$NON-NLS-1$

		}
		return false;
	}

	/**
	 * If a code is configured, the user is asked for it up to five times. Returns
	 * true when the application is being shut down.
	 */
	private static boolean checkSession() {
		String sCode = LicenseProperties.getInstance().getValue();
		if (sCode == null || sCode.isEmpty()) {
			return false; // Skip this check, no code configured
		}

		for (int cnt = 0; cnt < 5; cnt++) {
			String sEntered = FileUtil.promptInput((Component) null, "", "");

			if (sEntered == null) {
				System.exit(1);
				return true;
			}

			if (sEntered.equals(sCode)) {
				return false;
			}

			FileUtil.showMessage(null, StringDecoder.decode(""));
			if (cnt >= 4) {
				System.exit(1);
				return true;
			}
		}

		return false;
	}

	/**
	 * This method checks if the required class is available.
	 */
	public static boolean isClassAvailable() {
		try {
			Class.forName(StringDecoder.decode("")); //$NON-NLS-1$
			return true;
		} catch (ClassNotFoundException e) {
			LoggingFW.log(30000, "", StringDecoder.decode(""));
			return false;
		}
	}

}
