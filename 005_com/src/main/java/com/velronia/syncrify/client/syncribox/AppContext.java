package com.velronia.syncrify.client.syncribox;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.syncrify.api.ConnectionInfo;
import com.velronia.syncrify.client.BackupExecutor;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.DataDirManager;
import com.velronia.syncrify.client.FolderEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.StringDecoder;

/**
 * The state of the running SyncriBox: its saved connection, the profile of its account, the sync folder and the
 * scheduler that backs the folders up. Written from its caller (SyncriBoxApp).
 */
public class AppContext {

	private final SyncriBoxApp app;
	private ConnectionInfo settings;
	private BackupProfile profile;
	private Timer timer;

	public AppContext(SyncriBoxApp app) {
		this.app = app;
	}

	private File getSettingsFile() {
		return new File(DataDirManager.getInstance().getDataDir(), "syncribox-connection.xml");
	}

	/** @return the saved connection, its password from the ConfigStore, or null when none was saved */
	public ConnectionInfo loadSettings() {
		final File f = getSettingsFile();
		if (!f.exists()) {
			return null;
		}
		final Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(f)) {
			p.loadFromXML(in);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, f + ": " + ex.getMessage());
			return null;
		}
		return new ConnectionInfo(p.getProperty("login"), ConfigStore.getInstance().getValue(), p.getProperty("serverUrl"));
	}

	public void setSettings(ConnectionInfo settings) {
		this.settings = settings;
	}

	/** Keeps the connection and saves its login and server (the password goes to the ConfigStore) */
	public void updateSettings(ConnectionInfo settings) {
		this.settings = settings;
		final Properties p = new Properties();
		p.setProperty("login", settings.getLogin() == null ? "" : settings.getLogin());
		p.setProperty("serverUrl", settings.getServerUrl() == null ? "" : settings.getServerUrl());
		try (FileOutputStream out = new FileOutputStream(getSettingsFile())) {
			p.storeToXML(out, null);
		} catch (IOException ex) {
			LoggingFW.log(40000, this, getSettingsFile() + ": " + ex.getMessage());
		}
	}

	/** Loads the profile of the account, made with the sync folder when it does not exist yet */
	public void loadProfiles() {
		if (settings == null) {
			return;
		}
		final BackupProfile bp = new BackupProfile(settings.getLogin() + BackupProfile.SBOX_PROFILE_SUFFIX);
		if (!bp.profileExists() || !bp.load()) {
			bp.setServerUrl(settings.getServerUrl());
			bp.setLoginId(settings.getLogin());
			bp.setPassword(settings.getPassword());
			bp.getLocations().add(new FolderEntry(getLocalFolder(settings.getLogin()).getAbsolutePath(), settings.getLogin(), settings.getLogin()));
		}
		profile = bp;
	}

	public BackupProfile getProfile() {
		return profile;
	}

	public void clearProfiles() {
		profile = null;
	}

	/** Takes the folders of the window into the profile */
	public void setPaths(List<StatusMessage> paths, ConnectionInfo settings) {
		updateSettings(settings);
		loadProfiles();
		profile.setServerUrl(settings.getServerUrl());
		profile.setLoginId(settings.getLogin());
		profile.setPassword(settings.getPassword());
		profile.getLocations().clear();
		for (StatusMessage path : paths) {
			profile.getLocations().add(new FolderEntry(path.message, new File(path.message).getName(), new File(path.message).getName()));
		}
	}

	/** Saves the profile */
	public void refresh() {
		if (profile != null) {
			profile.save(true);
		}
	}

	/** @return the folder that holds the sync folders */
	public String getSyncPath() {
		return SessionState.getInstance().getFolder() != null ? SessionState.getInstance().getFolder()
				: new File(System.getProperty("user.home"), "SyncriBox").getAbsolutePath();
	}

	/** @return the sync folder of the account, made if missing */
	public File getLocalFolder(String account) {
		final File dir = new File(getSyncPath(), account);
		dir.mkdirs();
		return dir.isDirectory() ? dir : null;
	}

	/** Writes the (empty) ignore list into the sync folder */
	public void createIgnoreFile(File dir) {
		try {
			new File(dir, StringDecoder.decode("")).createNewFile();
		} catch (IOException ex) {
			LoggingFW.log(40000, this, dir + ": " + ex.getMessage());
		}
	}

	/** Backs the profile up now and then every interval of its schedule */
	public void startScheduler() {
		if (timer != null) {
			timer.cancel();
		}
		if (profile == null) {
			return;
		}
		final long period = Math.max(1, profile.getScheduleMinutes()) * 60000L;
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (profile != null) {
					new BackupExecutor().execute(profile, false, true);
				}
			}
		}, 0, period);
	}

	/** Copies each file that is missing or older in the other folder, both ways */
	public void syncPaths(File a, File b, boolean deleteMissing) {
		copyNewer(a, b);
		copyNewer(b, a);
	}

	private void copyNewer(File from, File to) {
		final File[] files = from.listFiles();
		if (files == null) {
			return;
		}
		to.mkdirs();
		for (File f : files) {
			final File t = new File(to, f.getName());
			if (f.isDirectory()) {
				copyNewer(f, t);
			} else if (!t.exists() || t.lastModified() < f.lastModified()) {
				try {
					Files.copy(f.toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				} catch (IOException ex) {
					LoggingFW.log(40000, this, f + ": " + ex.getMessage());
				}
			}
		}
	}
}
