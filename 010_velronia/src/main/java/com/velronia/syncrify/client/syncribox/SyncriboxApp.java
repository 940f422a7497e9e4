/*
 * Runs a sync client as a JavaFX application that keeps living in the system tray. start loads XML
 * settings, builds the scene from FXML, loads or creates a server profile through SyncManager,
 * fetches the account, adds the tray icon on the Swing thread, and then either starts syncing or
 * opens the window to ask for a server. The controller calls back into onConnect, onSave and
 * onDialogClosed. The first two check the server with checkServerVersion and then apply the
 * profile and account. serverConfig, account, syncManager, stage and the tray objects are shared
 * state across these paths; window work is posted with Platform.runLater and tray work with
 * SwingUtilities.invokeLater.
 */
package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.ui.Dialogs;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.api.SyncProfile;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.Localizer;
import com.velronia.syncrify.client.DataDirectory;
import com.velronia.syncrify.client.SystemPropertySourceList;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.ClientTypes;
import com.velronia.syncrify.client.BaseSyncSource;
import com.velronia.syncrify.client.ServerClient;
import com.velronia.syncrify.util.ConnectionSettings;
import com.velronia.syncrify.util.LicenseProperties;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import unnamed.StringDecoder;

public class SyncriboxApp extends Application implements SyncActionListener, SyncEventHandler {

	// Bootstrap
	private SyncriboxController mainController;
	/**
	 * Set only by setupTray when the platform supports a tray, so it stays null otherwise.
	 */
	private SystemTray systemTray;
	/**
	 * Created in setupTray; showNormalIcon and showAlertIcon use it without a null check, so they
	 * rely on the tray having been set up.
	 */
	private TrayIcon trayIcon;
	/**
	 * True only when start found a saved server profile; onConnect fetches the account itself only
	 * while this is false.
	 */
	private boolean connected;
	private static final String EMPTY = "";
	
	/**
	 * Set by start, onSave, onConnect and onEvent; null means no account is known, and getName,
	 * isAllowed, updateTitle, showAlertIcon and openSyncFolder branch on that.
	 */
	private ConnectionSettings account;
	/**
	 * Created once in start with this app as its callback target; several methods still guard
	 * against it being null.
	 */
	private SyncManager syncManager;
	
	// App
	private Scene scene;
	/**
	 * Bold first entry of the tray menu, created in setupTray; updateTitle writes its label
	 * whenever an account is present.
	 */
	private MenuItem titleItem;
	private ImageIcon alertIcon;
	/**
	 * Log source used by start and the static helpers, which have no instance to pass.
	 */
	private static final Object logSource = "";
	/**
	 * Holds the first instance whose start ran; getInstance returns null before that.
	 */
	private static SyncriboxApp instance = null;
	/**
	 * Replaced on every loadSettings call, so after start it is never null even if the file is
	 * missing or unreadable.
	 */
	private Properties settings;
	private Stage stage;
	/**
	 * After start this is never null: it is either the loaded profile or a placeholder with empty
	 * name, URL and path. applyAccount replaces it after a save.
	 */
	private SyncProfile serverConfig;
	
	private ImageIcon normalIcon;

	/**
	 * Prints each argument after a decoded prefix and launches directly, without the checks,
	 * properties and local server that startApp sets up.
	 */
	public static void main(String[] args) {
		
		if (args != null) {
			for (String arg : args) {
				System.out.println( StringDecoder.decode("") +  arg);
			}
		}
		
		// Let's launch!
		launch(args); 
		
	}

	/**
	 * Delegates to the manager only when a profile exists.
	 */
	private void stopSync() {
		if (serverConfig != null) {
			syncManager.stopSync();
		}		
	}

	/**
	 * Starts the sync server
	 */
	private static void startSyncServer() {
		// The server runs on its own thread so that startApp can go on to launch the UI without
		// waiting for it.
		Runnable task = new Runnable() {
			@Override
			public void run() {
				ClientTypes.startServer(54110, ClientTypes.SSClientType.SYNCBRIBOX);
			}
		};
		new Thread(task).start();
		
	}

	/**
	 * The order matters: the data-directory check can stop startup before anything else runs, the
	 * system properties are set before the server thread and the UI start, and launch comes last
	 * because it blocks until the application exits.
	 */
	public static void startApp(String[] args) {

		if (!isPropertyValid()) {
			System.out.println( StringDecoder.decode(""));
			return;
		}
		
		System.setProperty( StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty( StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty("", StringDecoder.decode(""));
		
		startSyncServer();
		checkStartupRegistration();
		
		// Let's launch!
		launch(SyncriboxApp.class, args);
		
	}

	@Override
	public String getName() {
		// Returns null rather than an empty name while no account is known.
		if (account == null) {
			return null;
		}
		return account.getUserName();
	}

	/**
	 * Falls back to a decoded default name while the manager does not exist yet, which is before
	 * start has run.
	 */
	public String getSyncName() {
		if (syncManager == null) {
			return  StringDecoder.decode("");
		}
		return syncManager.getSyncName();
	}

	/**
	 * With exit true, JavaFX is shut down, the tray icon is removed and the JVM ends with status
	 * 0. Otherwise the stage is only hidden, and since start turned off implicit exit the process
	 * keeps running in the tray.
	 */
	@Override
	public void onDialogClosed(boolean exit) {
		if (exit) {
			Platform.exit();
			systemTray.remove(trayIcon);
			System.exit(0);
			return;
		}
		stage.hide();
	}

	/**
	 * A missing file leaves the settings empty, and a read failure is logged at level 40000
	 * instead of being thrown.
	 */
	private void loadSettings() {

		settings = new Properties();
		File propFile = getSettingsFile();
		
		if (propFile.exists()) {

			// Load the settings
			try {
				settings.loadFromXML(new FileInputStream(propFile));
				
			} catch (Exception e) {
				LoggingFW.log(40000,  this,  new StringBuilder( StringDecoder.decode(""))
					.append(propFile)
					.append( StringDecoder.decode(""))
					.append(e.getMessage())
					.toString());
			}
		}
	}
	
	/**
	 * Does nothing until start has set the stage. The root path of each backup folder that is not
	 * selected is added to the controller, and selected folders are skipped. syncWithServer runs
	 * before the stage is shown, so a resolved local path is in place when the window appears.
	 */
	private void showMainWindow() {
		
		if (stage != null) {
			BackupProfile backupProfile;
			if (syncManager != null && (backupProfile = syncManager.getBackupProfile()) != null) {
				for ( BackupFolder backupFolder : backupProfile.getFolders()) {
					if (backupFolder.isSelected()) {
						continue;
					}
					mainController.addFilePath(backupFolder.getRootPath());
				}
			}
			
			mainController.clearDirty();
			syncWithServer();
			stage.show();
			stage.toFront();
		}
	}

	/**
	 * With no account, this logs a warning and writes nothing.
	 */
	private void persistAccount() {
		
		if (account == null) {
			LoggingFW.log(30000, this,  StringDecoder.decode(""));
			return;
		}
		
		// The getProperty default stands in for a missing key. The file is rewritten only when the
		// stored value differs from the account's, so a start with an unchanged account causes no
		// write.
		if (!settings.getProperty("",  StringDecoder.decode("")).equals(account.getPassword())) {
			settings.setProperty("", account.getPassword());
			saveSettings();
		}
		
	}

	/**
	 * Writes the whole property set as XML over the settings file; a failure is logged, not
	 * thrown.
	 */
	private void saveSettings() {

		File file = getSettingsFile();
		try {
			FileOutputStream out = new FileOutputStream(file);
			settings.storeToXML(out,  StringDecoder.decode(""),  "");
		} catch (Exception e) {
			LoggingFW.log(40000,  this,  new StringBuilder( StringDecoder.decode(""))
				.append(file)
				.append( StringDecoder.decode(""))
				.append(e.getMessage())
				.toString());
		}
	}

	/**
	 * Shows a localized error header with the given message and suggestion; onSave and onConnect
	 * also use it to report failed server checks.
	 */
	@Override
	public void onFolderPicked(String message, String suggestion) {
		Dialogs.showErrorWithHeader(Localizer.getInstance().getMessage( StringDecoder.decode("")), message, suggestion);
	}

	
	/**
	 * Without a valid profile this opens the configuration window instead of a sync window.
	 */
	private void runSyncTask() {
		try {
			if (serverConfig == null || !serverConfig.isValid()) {
				scheduleShowWindow();
				return;
			}
			
			SyncBoxWindow syncBoxWindow = new SyncBoxWindow(serverConfig, account);
			syncBoxWindow.showWindow();
		} catch (IOException e) {
			// When the exception has a cause, the cause's message is appended after a decoded
			// separator so that both appear in the log.
			String s = e.getMessage();
			if (e.getCause() != null) {
				s += StringDecoder.decode("") + e.getCause().getMessage();
			} 
			LoggingFW.log(40000, this, new StringBuilder()
				.append( StringDecoder.decode(""))
				.append(s)
				.toString());
		}
	}

	/**
	 * Runs the sync task on the JavaFX application thread
	 */
	protected void scheduleSync() {
		// Called from a tray menu listener on the AWT thread, so the work is moved to the JavaFX
		// thread before any window is touched.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				runSyncTask();
			}

		});
	}

	/**
	 * Entry point of the JavaFX application. Loads the settings, builds the scene and sets up the system tray icon.
	 * 
	 * The main window is only shown here when no valid server configuration exists.
	 */
	@Override
	public void start(Stage primaryStage) {
		try {

			// Only the first instance is kept, so getInstance keeps returning it even if start
			// runs again.
			if (instance == null) {
				instance = this;
			}
			
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
			
			stage = primaryStage;
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));

			// Load our config
			loadSettings();
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));

			// Keep the application running when the window is hidden
			Platform.setImplicitExit(false);
			
			// Create the Scene
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource( StringDecoder.decode("")));
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
			
			// A load failure throws, and control goes to the catch at the end of this method.
			Parent mainNode = fxmlLoader.load();
			mainController = fxmlLoader.getController();
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
			
			normalIcon = new ServerClient().loadIcon( StringDecoder.decode(""));
			alertIcon = new ServerClient().loadIcon( StringDecoder.decode(""));
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
			
			// Create the SM
			syncManager = new SyncManager(this);
			
			// A null result gives a placeholder profile and connected=false. A loaded profile is
			// saved back and marks the app as connected.
			this.serverConfig = syncManager.loadServerConfig();
			if (serverConfig == null) {
				LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
				serverConfig = new SyncProfile();
				serverConfig.setPath("");
				serverConfig.setName("");
				serverConfig.setUrl("");
				this.connected = false;
			} else {
				LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
				syncManager.saveServerConfig(serverConfig);
				this.connected = true;
			}
			
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
			mainController.setListener(this);
			
			// Show the current configuration
			if (serverConfig.getName() == null || serverConfig.getName().isEmpty()) {
				serverConfig.setName(LicenseProperties.getInstance().expandEnvironmentVariables(""));
			}
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
			mainController.showConfig(serverConfig.getName(), serverConfig.getUrl(), serverConfig.getPath());
			
			// Title & Tooltip for the tray
			if (mainNode == null) {
				LoggingFW.log(40000, this,  StringDecoder.decode(""));
			} 
			// The scene has a fixed initial size of 500 by 350.
			scene = new Scene(mainNode, 500, 350);
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
			updateTitle();
			
			LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
			// The window icon is optional; when the resource is not found, the stage keeps its
			// default icon.
			InputStream in = getClass().getClassLoader().getResourceAsStream( StringDecoder.decode(""));
			if (in != null) {
				LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
				primaryStage.getIcons().add(new Image(in));
			}
			
			primaryStage.setScene(scene);
			
			// Fetch the account from the server
			if (serverConfig.isValid()) {
				account = new ServerClient().fetchAccount(serverConfig);
				if (account == null) {
					LoggingFW.log(40000, this,  StringDecoder.decode(""));
				} else {
					LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
					persistAccount();
				}
			}
			
			// Setup the tray icon
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
					setupTray();
				}
			});
			
			
			// A valid profile hands control to the sync manager. Otherwise the window is posted to
			// the FX thread so the user can enter a server.
			if (serverConfig.isValid()) {
				LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
				if (syncManager != null) {
					syncManager.startSync();
				}
				stopSync();
			} else {
				LoggingFW.log(10000, logSource,  StringDecoder.decode(""));
				// Ask for configuration
				scheduleShowWindow();
			}
			
			LoopbackWatchdog.getInstance();
			
		} catch (Exception e) {
			LoggingFW.log(40000, this, new StringBuilder()
				.append( StringDecoder.decode(""))
				.append(e.getMessage())
				.toString());
		}
	}

	/**
	 * The suffix is a decoded prefix followed by the full version. Without an account, the title
	 * comes from a license property. With an account, it comes from account.getPassword(), and the
	 * tray title label is updated as well, so titleItem must exist by then. String.valueOf turns a
	 * null value into the text "null".
	 */
	private void updateTitle() {
		String suffix = new StringBuilder( StringDecoder.decode(""))
			.append(VersionManager.getInstance().getFullVersion())
			.toString();

		if (account == null) {
			stage.setTitle(new StringBuilder(String.valueOf(LicenseProperties.getInstance().getOrDefault( StringDecoder.decode(""))))
				.append(suffix)
				.toString());
			
		} else {
			stage.setTitle(new StringBuilder(String.valueOf(account.getPassword()))
				.append(suffix)
				.toString());
			
			titleItem.setLabel(new StringBuilder(String.valueOf(Localizer.getInstance().getMessage( StringDecoder.decode(""))))
				.append(" ")
				.append(account.getPassword())
				.toString());
		}
	}

	/**
	 * Returns the instance of the Application
	 * 
	 * @return
	 */
	public static SyncriboxApp getInstance() {
		return instance;
	}

	/**
	 * The settings file always lives in the data directory under a fixed decoded name.
	 */
	private File getSettingsFile() {
		return new File(DataDirectory.getInstance().getDataDir(),  StringDecoder.decode(""));
	}

	/**
	 * Replaces the current profile, hands the items to the manager, saves its profile and then
	 * resets syncing against the new profile.
	 */
	private void applyAccount(List<SyncItem> syncItems, SyncProfile serverConfig) {
		this.serverConfig = serverConfig;
		syncManager.setSyncItems(syncItems, serverConfig);
		syncManager.saveProfile();
		
		refreshSync();
	}

	/**
	 * With no account, any email is allowed and a warning is logged. Otherwise the match is exact
	 * and case-sensitive: a user name "a@x" allows "a@x" but not "A@x".
	 */
	@Override
	public boolean isAllowed(String email) {
		if (account == null) {
			LoggingFW.log(30000, this,  StringDecoder.decode(""));
			return true;
		}
		return account.getUserName().equals(email);
	}

	/**
	 * Appends a suffix to a system property and reports whether writeFile succeeded there. A
	 * missing property adds the text "null" to the path.
	 */
	private static boolean isPropertyValid() {
		String location =  new StringBuilder("")
			.append(System.getProperty( StringDecoder.decode("")))
			.append( StringDecoder.decode(""))
			.toString();

		return DataDirectory.getInstance().writeFile(location);
	}

	/**
	 * Used from AWT listeners and from start, so the window is always shown on the JavaFX thread.
	 */
	private void scheduleShowWindow() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				showMainWindow();
			}
		});
	}

	/**
	 * Runs only on the OS category that OsDetector reports. A missing plist is registered fresh.
	 * An empty program path leaves things as they are. An outdated registration is removed and
	 * then added again so that it is rewritten.
	 */
	private static void checkStartupRegistration() {
		if (!OsDetector.isCategoryOne()) {
			return;
		}
		
		SystemPropertySourceList sourceList = new SystemPropertySourceList();
		if (!sourceList.getPlistFile().exists()) {
			sourceList.setRegistered(true);
			return;
		}
		
		String appPath = sourceList.getProgramPath(BaseSyncSource.ProgSource4Plist.SyncriBox);
		if (appPath == null || appPath.isEmpty()) {
			return;
		}
		
		if (!sourceList.isUpToDate()) {
			LoggingFW.log(30000, logSource,  new StringBuilder( StringDecoder.decode("")).append(sourceList.getPlistPath()).toString());
			sourceList.setRegistered(false);
			sourceList.setRegistered(true);
			return;
		}
	}

	/**
	 * A failed server check shows generic localized texts and returns with nothing saved. An
	 * existing account is kept and not fetched again. The stage is hidden even when register is
	 * false, but only register=true saves the URL, applies the profile and persists the account,
	 * in that order.
	 */
	@Override
	public void onSave(String name, String url, String path, List<SyncItem> syncItems, boolean register) {
		SyncProfile serverConfig = new SyncProfile();
		serverConfig.setName(name);
		serverConfig.setUrl(url);
		serverConfig.setPath(path);
		
		// Server Check
		String checkMsg = checkServerVersion(serverConfig);
		if (checkMsg != null) {
			onFolderPicked(Localizer.getInstance().getMessage( StringDecoder.decode("")), Localizer.getInstance().getMessage( StringDecoder.decode("")));
			return;
		}
		
		// Fetch the account from the server
		if (account == null) {
			account = new ServerClient().fetchAccount(serverConfig);
		}
		
		stage.hide();
		
		if (!register) {
			return;
		}
		
		// Persist it in properties
		SettingsStore.getInstance().saveSetting(url);
		applyAccount(syncItems, serverConfig);
		persistAccount();
	}

	/**
	 * Tray objects are AWT, so their updates go through the Swing thread.
	 */
	@Override
	public void showNormalIcon() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				trayIcon.setImage(normalIcon.getImage());
				trayIcon.setToolTip(Localizer.getInstance().getMessage( StringDecoder.decode("")));
			}
		});		
	}

	@Override
	public void showAlertIcon() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				
				trayIcon.setImage(alertIcon.getImage());
				if (account == null) {
					// With no account, the tooltip is formatted with an empty argument instead of
					// an account value.
					trayIcon.setToolTip(Localizer.getInstance().format( StringDecoder.decode(""), EMPTY));
				} else {
					trayIcon.setToolTip(Localizer.getInstance().format( StringDecoder.decode(""), account.getPassword()));
				}
			}
		});		
	}

	/**
	 * The manager is reset before the current profile is applied to it.
	 */
	private void refreshSync() {
		 if (syncManager != null) {
			 syncManager.reset();
			 syncManager.applyServerConfig(serverConfig);
		 }
		 stopSync();
	}

	/**
	 * Sets up the System Tray
	 */
	private void setupTray() {

		try {
			Toolkit.getDefaultToolkit();
			if (!SystemTray.isSupported()) {
				return;
			}
			
			systemTray = SystemTray.getSystemTray();

			// Tray Icon
			if (normalIcon != null) {
				trayIcon = new TrayIcon(normalIcon.getImage());
			} else {
				// Without a loaded icon, the tray icon gets no image and only a tooltip.
				trayIcon = new TrayIcon(null,  StringDecoder.decode(""));
			}
			trayIcon.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					openSyncFolder();
				}
			});

			// Tray menu items
			MenuItem configMI = new MenuItem(Localizer.getInstance().getMessage( StringDecoder.decode("")));
			configMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					scheduleShowWindow();
				}
			});

			MenuItem syncMI = new MenuItem(Localizer.getInstance().getMessage( StringDecoder.decode("")));
			syncMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					scheduleSync();
				}
			});
			
			
			// Menu items
			Font boldFont = Font.decode(null).deriveFont(Font.BOLD);
			
			titleItem = new MenuItem(Localizer.getInstance().getMessage( StringDecoder.decode("")));
			titleItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					openSyncFolder();
				}
			});
			// Called only with an account, because that branch of updateTitle sets the label of
			// the item created above.
			if (account != null) {
				updateTitle();
			}
			
			titleItem.setFont(boldFont);

			// Menu items
			MenuItem exitMI = new MenuItem(Localizer.getInstance().getMessage( StringDecoder.decode("")));
			exitMI.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onDialogClosed(true);
				}
			});

			// Popup Menu
			PopupMenu trayPopupMenu = new PopupMenu();
			
			trayPopupMenu.add(titleItem);
			trayPopupMenu.add(syncMI);
			trayPopupMenu.add(configMI);
			trayPopupMenu.addSeparator();
			trayPopupMenu.add(exitMI);
			
			trayIcon.setPopupMenu(trayPopupMenu);
			systemTray.add(trayIcon);

			return;
		} catch (Exception e) {
			System.out.println( new StringBuilder( StringDecoder.decode(""))
				.append(e.getMessage())
				.toString());
		}
	}

	@Override
	public void onEvent(ConnectionSettings accountSettings) {
		this.account = accountSettings;
	}

	/**
	 * Returns null on success or when either path is empty, in which case it only saves the
	 * profile. Otherwise it returns a message naming the missing folder. Paths are trimmed first,
	 * so " /data " becomes "/data". Without a manager, a decoded error text is returned.
	 */
	public String setSyncFolders(String serverFolderPath, String localFolderPath) {
		
		if (syncManager == null) {
			LoggingFW.log(40000, this,  StringDecoder.decode(""));
			return  StringDecoder.decode("");
		}
		
		if (serverFolderPath == null || serverFolderPath.isEmpty() || localFolderPath == null || localFolderPath.isEmpty()) {
			syncManager.saveProfile();
			return null;
		}
		
		File serverFolder = new File(serverFolderPath.trim());
		File localFolder = new File(localFolderPath.trim());
		if (!serverFolder.exists()) {
			return new StringBuilder( StringDecoder.decode(""))
				.append(serverFolder.getAbsolutePath())
				.append( StringDecoder.decode(""))
				.toString();
		}
		if (!localFolder.exists()) {
			return new StringBuilder( StringDecoder.decode(""))
				.append(localFolder.getAbsolutePath())
				.append( StringDecoder.decode(""))
				.toString();
		}
		
		syncManager.addFolderPair(serverFolder, localFolder, false);		
		
		return null;
	}

	/**
	 * A null check result means the server passed: an info dialog is shown and, if no saved
	 * profile was loaded, the account is fetched, its sync folder is put in the form and saving is
	 * enabled. Any other result is shown as the suggestion of an error dialog.
	 */
	@Override
	public void onConnect(String name, String url, String path) {
		
		// An interim object
		SyncProfile serverConfig = new SyncProfile();
		serverConfig.setName(name);
		serverConfig.setUrl(url);
		serverConfig.setPath(path);
		
		String checkMsg = checkServerVersion(serverConfig);
		if (checkMsg == null) {
			String title = Localizer.getInstance().getMessage( StringDecoder.decode(""));
			String msg = Localizer.getInstance().getMessage( StringDecoder.decode(""));
			showDialog(title, msg);
			
			if (!connected) {
				account = new ServerClient().fetchAccount(serverConfig);
				if (account != null) {
					mainController.addFilePath(syncManager.getSyncFolder(account.getPassword()).getAbsolutePath());
					mainController.enableSave();
					updateTitle();
				}
			}
			
		} else {
			onFolderPicked(Localizer.getInstance().getMessage( StringDecoder.decode("")), checkMsg);
		}
		
	}

	/**
	 * Updates the local (sync) path of the {@link BackupProfile} from the UI and initializes the sync folder when
	 * its marker file does not exist.
	 */
	private void syncWithServer() {
		if (serverConfig == null || !serverConfig.isValid()) {
			return;
		}
		BackupProfile backupProfile;
		if ((backupProfile = syncManager.getBackupProfile()) == null) {
			return;
		}
		
		String oldPath = backupProfile.getLocalPath();
		
		String defaultPath;
		// A non-null result means the path changed, so the profile is marked dirty and
		// unsynchronized.
		if ((defaultPath = mainController.resolveSyncPath(serverConfig.getName(), serverConfig.getUrl(), serverConfig.getPath(), oldPath)) != null) {
			backupProfile.setDirty(true);
			backupProfile.setLocalPath(defaultPath);
			backupProfile.setSynchronized(false);
		}
		
		// A local folder without its marker file is initialized by the manager.
		if (backupProfile.getLocalPath() != null && backupProfile.getLocalPath().length() > 0) {
			File localPath = new File(backupProfile.getLocalPath());
			File syncFile = new File(localPath,  StringDecoder.decode(""));
			if (!syncFile.exists()) {
				syncManager.initializeSyncFolder(localPath);
			}
		}
		
	}

	public static void showDialog(String title, String msg) {
		Dialogs.showInfo(title, msg);
	}

	/**
	 * Opens the local (sync) folder
	 */
	protected void openSyncFolder() {
		
		// Needs both an account and a manager; the folder is looked up with the value of
		// account.getPassword().
		if (account == null || syncManager == null) {
			return;
		}
		
		File syncFolder;
		if ((syncFolder = syncManager.getSyncFolder(account.getPassword())) == null) {
			return;
		}
        try {
            Desktop.getDesktop().open(syncFolder);
        } catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder( StringDecoder.decode(""))
				.append(syncFolder)
				.append( StringDecoder.decode(""))
				.append(e.getMessage())
				.toString());
        }		
	}

	/**
	 * Null until start has loaded the icons.
	 */
	public ImageIcon getTrayImage() {
		return normalIcon;
	}

	/**
	 * If there is any error in compatibility, return appropriate {@link String} message. Otherwise, if there
	 * is any warning message, the return that. In all other cases return null.
	 * 
	 * @param serverConfig
	 * @return {@link String} null if there is no error or message to show. 
	 */
	private String checkServerVersion(SyncProfile serverConfig) {

		// A version of 0 gives its own message. Below the minimum, 875 is rejected while 876 goes
		// on to the path and account checks.
		int minVersion = 876;
		ServerClient serverClient;
		
		serverClient = new ServerClient();
		int versionID = serverClient.getServerVersion(serverConfig.getName());
		if (versionID == 0) {
			return Localizer.getInstance().getMessage( StringDecoder.decode(""));
		}
		
		// Reject servers older than the minimum version
		if (versionID < minVersion) {
			return Localizer.getInstance().getMessage( StringDecoder.decode(""));
		}

		// At this point we know its a compatible version... so do some other checks
		String updatedPath;
		// A resolved path is written into the given profile, so the caller keeps using the updated
		// path.
		if ((updatedPath = serverClient.resolvePath(serverConfig.getName(), serverConfig.getUrl(), serverConfig.getPath())) != null) {
			serverConfig.setPath(updatedPath);
		}
		
		var info = serverClient.checkAccount(serverConfig.getName(), serverConfig.getUrl(), serverConfig.getPath());
		// With no account info there is nothing to report. Otherwise the info's message is
		// returned, and that message may itself be null.
		if (info == null) {
			return null;
		}
		
		return info.message;
	}

	
}
