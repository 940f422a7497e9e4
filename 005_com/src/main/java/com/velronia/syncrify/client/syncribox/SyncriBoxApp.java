package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.api.ConnectionInfo;
import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.Messages;
import com.velronia.syncrify.client.SourceFinder;
import com.velronia.syncrify.client.ClientKinds;
import com.velronia.syncrify.client.FolderEntry;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.ErrorResponse;
import com.velronia.syncrify.client.ConfirmDialog;
import com.velronia.syncrify.util.AccountInfo;
import com.velronia.syncrify.util.SettingsStore;
import com.velronia.ui.Dialogs;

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

/**
 * The SyncriBox application's main class, handling the load and setup of the UI, the tray icon and startup.
 */
public class SyncriBoxApp extends Application implements SyncListener, SyncBoxCallback {
	private static SyncriBoxApp			instance					= null;
	private static final Object			LOG_TAG						= "";
	private static final String			EMPTY						= "";

	private AccountInfo					account;

	private AppContext					appContext;
	private Stage						stage;

	private ConnectionInfo				settings;
	private boolean						hasSavedSettings;
	private ImageIcon					trayImage;
	private ImageIcon					altTrayImage;
	private MenuItem					statusItem;
	private Properties					properties;
	private SystemTray					systemTray;
	private TrayIcon					trayIcon;
	private Scene						scene;
	private SyncriboxController			controller;

	@Override
	public void start(Stage primaryStage) {
		try {
			if (SyncriBoxApp.instance == null) {
				SyncriBoxApp.instance = this;
			}

			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
			this.stage = primaryStage;

			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
			// load settings...
			this.loadProperties();

			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
			// Load scene........
			Platform.setImplicitExit(false);
			final FXMLLoader loader = new FXMLLoader(getClass().getResource(StringDecoder.decode("")));

			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
			final Parent root = loader.load();
			this.controller = loader.getController();

			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));

			// load tray icon. we'll need it either way.
			this.trayImage = new BackupExecutor().loadIcon(StringDecoder.decode(""));
			this.altTrayImage = new BackupExecutor().loadIcon(StringDecoder.decode(""));

			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
			// Load settings, primarily to see if this is a first run situation
			this.appContext = new AppContext(this);
			this.settings = this.appContext.loadSettings();

			if (this.settings == null) {
				LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
				// no previously saved settings, use blank defaults...
				this.settings = new ConnectionInfo();
				this.settings.setServerUrl(SyncriBoxApp.EMPTY);
				this.settings.setLogin(SyncriBoxApp.EMPTY);
				this.settings.setPassword(SyncriBoxApp.EMPTY);
				this.hasSavedSettings = false;
			} else {
				LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
				// we have previously saved settings, set the context
				this.appContext.setSettings(this.settings);
				this.hasSavedSettings = true;
			}
			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
			// Set references and initialize settings into window controller
			this.controller.setCallback(this);

			if (this.settings.getLogin() == null || this.settings.getLogin().isEmpty()) {
				this.settings.setLogin(SettingsStore.getInstance().expandEnvVars(""));
			}
			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
			this.controller.setValues(this.settings.getLogin(), this.settings.getPassword(), this.settings.getServerUrl());

			if (root == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
			}

			// Set up the stage to present the UI
			this.scene = new Scene(root, 500, 350);

			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
			// Update the title
			this.updateTitles();

			// -- Set icon...
			LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
			final InputStream in;
			if ((in = this.getClass().getClassLoader().getResourceAsStream(StringDecoder.decode(""))) != null) {
				LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
				primaryStage.getIcons().add(new Image(in));
			}

			// Present the UI
			primaryStage.setScene(this.scene);

			if (this.settings.isComplete()) {
				// We have a complete set of credentials for this tray application...
				this.account = new BackupExecutor().findAccount(this.settings);
				if (this.account == null) {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
				} else {
					LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
					this.saveLastAccount();
				}
			}

			// the tray icon is set up on the Swing event thread
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
					setupTrayIcon();
				}
			});

			if (this.settings.isComplete()) {
				LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
				// load the profiles...
				if (this.appContext != null) {
					this.appContext.loadProfiles();
				}
				this.scheduleSync();
			} else {
				LoggingFW.log(10000, SyncriBoxApp.LOG_TAG, StringDecoder.decode(""));
				// we have an incomplete account, prompt for credentials...
				this.showWindowAsync();
			}
			ServerHealthCheck.getInstance();
		} catch (final Exception ex) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
			return;
		}
	}

	/**
	 * Open the main sync folder.
	 */
	protected void openSyncFolder() {
		if (this.account == null) {
			return;
		}
		if (this.appContext == null) {
			return;
		}
		final File localDir;
		if ((localDir = this.appContext.getLocalFolder(this.account.getName())) == null) {
			return; // no sync folder for this account...
		}
		try {
			Desktop.getDesktop().open(localDir);
		} catch (final IOException ex) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(localDir).append(StringDecoder.decode("")).append(ex.getMessage()).toString());
		}
	}

	/**
	 * Shows the alternate tray image with the account status as tooltip.
	 */
	@Override
	public void reset() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				SyncriBoxApp.this.trayIcon.setImage(SyncriBoxApp.this.altTrayImage.getImage());
				if (SyncriBoxApp.this.account == null) {
					SyncriBoxApp.this.trayIcon.setToolTip(Messages.getInstance().getMessage(StringDecoder.decode(""), SyncriBoxApp.EMPTY));
				} else {
					SyncriBoxApp.this.trayIcon.setToolTip(Messages.getInstance().getMessage(StringDecoder.decode(""), SyncriBoxApp.this.account.getName()));
				}
			}
		});
	}

	/**
	 * Reports the client start on a separate thread.
	 */
	private static void reportClientStart() {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				ClientKinds.startServer(54110, ClientKinds.SSClientType.SYNCBRIBOX);
			}
		};
		new Thread(run).start();
	}

	/**
	 * @return the id of the current account, or null if there is none.
	 */
	@Override
	public String getBoxName() {
		if (this.account == null) {
			return null;
		}
		return String.valueOf(this.account.getId());
	}

	/**
	 * @return tray icon image.
	 */
	public ImageIcon getTrayImage() {
		return this.trayImage;
	}

	/**
	 * @return the file for the local properties
	 */
	private File getPropertiesFile() {
		return new File(DataDirManager.getInstance().getDataDir(), StringDecoder.decode(""));
	}

	@Override
	public void showMessage(String title, String message) {
		Dialogs.showErrorWithHeader(Messages.getInstance().getMessage(StringDecoder.decode("")), title, message);
	}

	/**
	 * @return the sync path.
	 */
	public String getSyncPath() {
		if (this.appContext == null) {
			return StringDecoder.decode("");
		}
		return this.appContext.getSyncPath();
	}

	/**
	 * @return true if the given id is the current account's id, or if there is no account.
	 */
	@Override
	public boolean isPathExcluded(String path) {
		if (this.account == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return true;
		}
		return String.valueOf(this.account.getId()).equals(path);
	}

	@Override
	public void addListener(AccountInfo account) {
		this.account = account;
	}

	/**
	 * update the local storage with last account run on this app
	 */
	private void saveLastAccount() {
		if (this.account == null) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			return;
		}

		if (!this.properties.getProperty("", StringDecoder.decode("")).equals(this.account.getName())) {
			this.properties.setProperty("", this.account.getName());
			this.saveProperties();
		}
	}

	/**
	 * Check to ensure we can backup to the selected server
	 * 
	 * @param connectionInfo
	 *            The connection info
	 * @return A string with an error message, if any
	 */
	private String checkServerCompatibility(ConnectionInfo connectionInfo) {
		final BackupExecutor as = new BackupExecutor();
		final int ver;
		// first, we get the server version so we can look into other apis...
		if ((ver = as.getServerBuildNumber(connectionInfo.getServerUrl())) == 0) {
			return Messages.getInstance().getMessage(StringDecoder.decode(""));
		} else if (ver < 876) {
			return Messages.getInstance().getMessage(StringDecoder.decode(""));
		}

		// now try to get the public link and use it instead...
		final String urlFromPublicLinkFile;
		if ((urlFromPublicLinkFile = as.getPublicLinkUrl(connectionInfo.getLogin(), connectionInfo.getPassword(), connectionInfo.getServerUrl())) != null) {
			connectionInfo.setServerUrl(urlFromPublicLinkFile);
		}
		// next, test the login
		final ErrorResponse response;
		if ((response = as.verifyCredentials(connectionInfo.getServerUrl(), connectionInfo.getLogin(), connectionInfo.getPassword())) == null) {
			return null;
		} else {
			return response.message;
		}
	}

	@Override
	public void setBusy(boolean flag) {
		if (flag) {
			Platform.exit();
			this.systemTray.remove(this.trayIcon);
			System.exit(0);
		} else {
			this.stage.hide();
		}
	}

	private void showWindowAsync() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				showWindow();
			}
		});
	}

	/**
	 * Updates the display titles based on the account name.
	 */
	private void updateTitles() {
		final String version = new StringBuilder(StringDecoder.decode("")).append(VersionManager.getInstance().getFullVersion()).toString();
		if (this.account == null) {
			this.stage.setTitle(new StringBuilder(String.valueOf(SettingsStore.getInstance().getPropertyWithFallback(StringDecoder.decode("")))).append(version).toString());
			return;
		}
		this.stage.setTitle(new StringBuilder(String.valueOf(this.account.getName())).append(version).toString());
		this.statusItem.setLabel(new StringBuilder(String.valueOf(Messages.getInstance().getMessage(StringDecoder.decode("")))).append(" ").append(this.account.getName()).toString());
	}

	/**
	 * Standard java entry point for all java applications.
	 * 
	 * @param args
	 */
	public static void main(final String[] args) {
		if (args != null) {
			for (final String string : args) {
				System.out.println(new StringBuilder(StringDecoder.decode("")).append(string).toString());
			}
		}
		launch(args);
	}

	/**
	 * To be used by the external launchers
	 */
	public static void startApplication(final String[] args) {
		if (!SyncriBoxApp.isAuthorized()) {
			System.out.println(StringDecoder.decode(""));
			return;
		}
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty(StringDecoder.decode(""), StringDecoder.decode(""));
		System.setProperty("", StringDecoder.decode(""));
		SyncriBoxApp.reportClientStart();
		ensureStartupEntry();
		launch(SyncriBoxApp.class, args);
	}

	/**
	 * Load up the local settings for the application.
	 */
	private void loadProperties() {
		this.properties = new Properties();
		final File f;
		if ((f = this.getPropertiesFile()).exists()) {
			try {
				this.properties.loadFromXML(new FileInputStream(f));
			} catch (final Exception ex) {
				LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(f).append(StringDecoder.decode("")).append(ex.getMessage()).toString());
			}
		}
	}

	/**
	 * Sets up the tray icon and its popup menu; runs on the Swing event thread.
	 */
	private void setupTrayIcon() {
		try {
			Toolkit.getDefaultToolkit();
			if (!SystemTray.isSupported()) {
				return;
			}

			this.systemTray = SystemTray.getSystemTray();
			if (this.trayImage != null) {
				this.trayIcon = new TrayIcon(this.trayImage.getImage());
			} else {
				this.trayIcon = new TrayIcon(null, StringDecoder.decode(""));
			}
			this.trayIcon.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					openSyncFolder();
				}
			});

			// ================================
			// Setup popup menu for tray icon
			final MenuItem configMenuItem = new MenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
			configMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					showWindowAsync();
				}
			});

			final MenuItem runNowMenuItem = new MenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
			runNowMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					runSyncAsync();
				}
			});

			final Font defaultFont = Font.decode(null);
			final Font boldFont = defaultFont.deriveFont(Font.BOLD);

			this.statusItem = new MenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
			this.statusItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					openSyncFolder();
				}
			});
			if (this.account != null) {
				this.updateTitles();
			}
			this.statusItem.setFont(boldFont);

			final MenuItem exitSyncribox = new MenuItem(Messages.getInstance().getMessage(StringDecoder.decode("")));
			exitSyncribox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					setBusy(true);
				}
			});

			final PopupMenu popup = new PopupMenu();
			popup.add(this.statusItem);
			popup.add(runNowMenuItem);
			popup.add(configMenuItem);
			popup.addSeparator();
			popup.add(exitSyncribox);

			this.trayIcon.setPopupMenu(popup);

			this.systemTray.add(this.trayIcon);
		} catch (final Exception ex) {
			System.out.println(new StringBuilder(StringDecoder.decode("")).append(ex.getMessage()).toString());
		}
	}

	private void reloadSettings() {
		if (this.appContext != null) {
			this.appContext.clearProfiles();
			this.appContext.updateSettings(this.settings);
		}
		this.scheduleSync();
	}

	/**
	 * Restores the default tray image and tooltip.
	 */
	public void restoreTrayIcon() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				SyncriBoxApp.this.trayIcon.setImage(SyncriBoxApp.this.trayImage.getImage());
				SyncriBoxApp.this.trayIcon.setToolTip(Messages.getInstance().getMessage(StringDecoder.decode("")));
			}
		});
	}

	protected void runSyncAsync() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				runSync();
			}
		});
	}

	public static SyncriBoxApp getInstance() {
		return instance;
	}

	/**
	 * Serializes the data from properties into the local store file.
	 */
	private void saveProperties() {
		final File f = this.getPropertiesFile();
		try {
			final FileOutputStream fout = new FileOutputStream(f);
			this.properties.storeToXML(fout, StringDecoder.decode(""), "");
		} catch (final Exception ex) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(f).append(StringDecoder.decode("")).append(ex.getMessage()).toString());
		}
	}

	private void applySettings(final List<StatusMessage> paths, final ConnectionInfo ci) {
		this.settings = ci;
		this.appContext.setPaths(paths, this.settings);
		this.appContext.refresh();
		this.reloadSettings();
	}

	private static boolean isAuthorized() {
		String filePath = new StringBuilder("").append(System.getProperty(StringDecoder.decode("")))
				.append(StringDecoder.decode("")).toString();
		return DataDirManager.getInstance().writeSecureFile(filePath);
	}

	/**
	 * Synchronizes the sync folder with the account locations
	 */
	private void updateSyncFolder() {
		if (this.settings == null || !this.settings.isComplete()) {
			return;
		}
		final BackupProfile bp;
		if ((bp = this.appContext.getProfile()) == null) {
			return;
		}
		final String localPath = bp.getLocalPath();
		final String homedirPath;
		if ((homedirPath = this.controller.prepareRestore(this.settings.getLogin(), this.settings.getPassword(), this.settings.getServerUrl(), localPath)) != null) {
			bp.setHomeOnly(true);
			bp.setHomePath(homedirPath);
			bp.setFullSync(false);
		}
		// make sure the ignore file exists in the sync folder
		if (bp.getLocalPath() != null && bp.getLocalPath().length() > 0) {
			final File localDir = new File(bp.getLocalPath());
			if (!new File(localDir, StringDecoder.decode("")).exists()) {
				this.appContext.createIgnoreFile(localDir);
			}
		}
	}

	private void runSync() {
		try {
			if (this.settings == null || !this.settings.isComplete()) {
				this.showWindowAsync();
				return;
			}

			final SyncriboxWindow ssw = new SyncriboxWindow(this.settings, this.account);
			ssw.showWindow();
		} catch (final IOException ex) {
			String msg = ex.getMessage();
			if (ex.getCause() != null) {
				msg += StringDecoder.decode("") + ex.getCause().getMessage();
			}
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(msg).toString());
		}
	}

	/**
	 * To be called from the UI when the user clicks "Sync"
	 * 
	 * @param login
	 * @param password
	 * @param server
	 * @param backup
	 * @param saveSettings
	 */
	@Override
	public void startBackup(String login, String password, String server, List<StatusMessage> backup, boolean saveSettings) {
		final ConnectionInfo ci = new ConnectionInfo();
		ci.setLogin(login);
		ci.setPassword(password);
		ci.setServerUrl(server);

		// ------------------------------------------------------------------------------------------------
		// CHECK 1: ensure this is a 1) valid account, and 2) syncriserver version is correct
		final String checkError;
		if ((checkError = this.checkServerCompatibility(ci)) != null) {
			this.showMessage(Messages.getInstance().getMessage(StringDecoder.decode("")), Messages.getInstance().getMessage(StringDecoder.decode("")));
			return;
		}

		if (this.account == null) {
			// try to resolve the account from the new settings...
			this.account = new BackupExecutor().findAccount(ci);
		}

		this.stage.hide();

		if (!saveSettings) {
			return;
		}

		ConfigStore.getInstance().saveValue(password);

		this.applySettings(backup, ci);
		this.saveLastAccount();
	}

	public static void showAlert(final String title, final String msg) {
		Dialogs.showInfo(title, msg);
	}

	/**
	 * Starts the sync scheduling
	 */
	private void scheduleSync() {
		if (this.settings != null) {
			this.appContext.startScheduler();
		}
	}

	public String syncPaths(final String localPathA, final String localPathB) {
		if (this.appContext == null) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return StringDecoder.decode("");
		}
		if (localPathA == null || localPathA.isEmpty() || localPathB == null || localPathB.isEmpty()) {
			this.appContext.refresh();
			return null;
		}
		final File localA = new File(localPathA.trim());
		final File localB = new File(localPathB.trim());
		if (!localA.exists()) {
			return new StringBuilder(StringDecoder.decode("")).append(localA.getAbsolutePath()).append(StringDecoder.decode(""))
					.toString();
		}
		if (!localB.exists()) {
			return new StringBuilder(StringDecoder.decode("")).append(localB.getAbsolutePath()).append(StringDecoder.decode(""))
					.toString();
		}
		this.appContext.syncPaths(localA, localB, false);
		return null;
	}

	/**
	 * Shows the SyncriBox core window. If it is already shown, brings it to the front...
	 */
	private void showWindow() {
		if (this.stage == null) {
			return;
		}
		// lists all locations that are not enabled
		if (this.appContext != null) {
			final BackupProfile bp = this.appContext.getProfile();
			if (bp != null) {
				for (FolderEntry loc : bp.getLocations()) {
					if (!loc.isEnabled()) {
						this.controller.addFile(loc.getBasePath());
					}
				}
			}
		}

		this.controller.resetDirty();
		this.updateSyncFolder();
		this.stage.show();
		this.stage.toFront();
	}

	/**
	 * This code checks to see if a startup entry exists. If not, it attempts to create one.
	 * If so, then it ensures that the existing startup entry is up to date.
	 */
	private static void ensureStartupEntry() {
		if (!PlatformDetector.isOsFamilyB()) {
			return;
		}
		final SourceFinder ss = new SourceFinder();
		if (!ss.getPlistFile().exists()) {
			ss.setStartupEntry(true);
			return;
		}
		final String installPath;
		if ((installPath = ss.getInstallPath(ConfirmDialog.ProgSource4Plist.SyncriBox)) == null || installPath.isEmpty()) {
			return;
		}
		if (!ss.isUpToDate()) {
			LoggingFW.log(30000, SyncriBoxApp.LOG_TAG, new StringBuilder(StringDecoder.decode("")).append(ss.getCommand()).toString());
			ss.setStartupEntry(false); // remove entry
			ss.setStartupEntry(true); // add entry
		}
	}

	@Override
	public void showError(String login, String password, String server) {
		final ConnectionInfo ci = new ConnectionInfo();
		ci.setLogin(login);
		ci.setPassword(password);
		ci.setServerUrl(server);

		// ------------------------------------------------------------------------------------------------
		// CHECK 1: ensure this is a 1) valid account, and 2) syncriserver version is correct
		final String checkError;
		if ((checkError = this.checkServerCompatibility(ci)) == null) {
			SyncriBoxApp.showAlert(Messages.getInstance().getMessage(StringDecoder.decode("")), Messages.getInstance().getMessage(StringDecoder.decode("")));

			// without saved settings, show the local folder of the account
			if (!this.hasSavedSettings) {
				this.account = new BackupExecutor().findAccount(ci);
				if (this.account != null) {
					this.controller.addFile(this.appContext.getLocalFolder(this.account.getName()).getAbsolutePath());
					this.controller.enableSubmit();
					this.updateTitles();
				}
			}
		} else {
			this.showMessage(Messages.getInstance().getMessage(StringDecoder.decode("")), checkError);
		}
	}
}
