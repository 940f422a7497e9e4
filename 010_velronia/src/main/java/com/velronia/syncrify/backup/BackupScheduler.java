/*
 * Sends folders and configuration files to each entry of a configured list of backup servers. A
 * single shared instance tracks folders being backed up in entries, keyed by path. Requests for a
 * path that is already covered can wait in pendingQueue, which a background thread drains every
 * ten minutes. Nearly every public entry point first checks that the local license state is 2,
 * then loops over getUserList and hands each entry to backupPath or backupConfigByType. Both of
 * these create a DRRunner that does the transfer. Several methods run their work on new threads,
 * so entries, pendingQueue and lastRunTimes are reached from more than one thread.
 */
package com.velronia.syncrify.backup;

import com.velronia.commons.event.SaveListener;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.PropertiesStore;
import com.velronia.commons.util.SimpleQueue;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.syncrify.bean.DRFileDiffHolder;
import com.velronia.syncrify.bean.DRProfileBackupHolder;
import com.velronia.syncrify.bean.UserBean;
import com.velronia.syncrify.client.ProxyAwareHttpConnector;
import com.velronia.syncrify.project.Project2;
import com.velronia.syncrify.project.ProjectManager;
import com.velronia.syncrify.transfer.FileInfo;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.DefaultUserManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.BackupReporter;
import com.velronia.syncrify.util.DeleteRetentionCleaner;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.ServerFileExceptions;
import com.velronia.syncrify.util.SettingsStore;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

import unnamed.StringDecoder;

/**
 * Sends repository folders and configuration files to the configured backup servers
 * and keeps track of running and queued backup tasks.
 */

public class BackupScheduler implements SaveListener {

	/**
	 * Status codes stored in TaskStatus; backupPath marks both running and queued folders with
	 * STATUS_PARTIAL.
	 */
	public static final int STATUS_PARTIAL = 1;
	public static final int STATUS_OK = 2;
	public static final int STATUS_NONE = 0;

	public static final String EMPTY_TEXT = "";
	public static final String EMPTY_LABEL = "";
	private static final String emptyValue = "";
	/**
	 * Lazily created by getInstance and shared by every caller, including the anonymous runnables
	 * and copyToWorkFolder.
	 */
	private static BackupScheduler instance = null;
	private static final Object logTag = "";

	/**
	 * Folders currently being backed up, keyed by path; isPathCovered treats any path starting
	 * with a key as busy.
	 */
	private Hashtable<String, TaskStatus> entries = new Hashtable<String, TaskStatus>();
	/**
	 * Requests that arrived while their path was covered; the name field holds the path and the
	 * path field holds the server.
	 */
	private SimpleQueue<TaskStatus> pendingQueue;
	/**
	 * Holds an entry only while a scheduleBackup run for that server is in progress, because the
	 * runner removes it in finally; processQueue waits while it is non-empty.
	 */
	Hashtable<String, Long> lastRunTimes;
	/**
	 * Incremented for every registerEntry call, duplicates included, and stored as the entry's
	 * flags.
	 */
	private int idCounter;
	/**
	 * Time of the last license check in milliseconds; zero makes the first check run at once.
	 */
	private long lastCheck;

	private BackupScheduler() {
		lastRunTimes = new Hashtable<String, Long>();
		pendingQueue = new SimpleQueue<TaskStatus>();
		idCounter = 0;
		lastCheck = 0L;
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static BackupScheduler getInstance() {
		if (instance == null) {
			instance = new BackupScheduler();
		}
		return instance;
	}

	/**
	 * Performs a full backup to each server in turn, then copies the shared configuration files
	 * once. The start time is logged with both the start and end messages so the two can be
	 * matched.
	 */
	public void runBackupCycle() {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}
		String startTime = "" + System.currentTimeMillis();
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + startTime);
		// A null list means nothing is configured, and the method returns without copying
		// configuration files.
		List<String> list = getUserList();
		if (list == null) {
			return;
		}
		int i = 0;
		while (i < list.size()) {
			backupUserFully((String) list.get(i++));
		}

		copyConfigFiles();
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + startTime);
	}

	/**
	 * Parses one string setting from AppConfig into the list of backup server addresses used by
	 * every loop in this class.
	 */
	public List<String> getUserList() {
		return FileUtil.parseList(AppConfig.getInstance().getStringValue(""));
	}

	/**
	 * Checks the license of the given backup server and, when it is valid, backs up
	 * the repository folder of every user to it.
	 */
	public void backupUser(String user) {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		// Only result 1 from the remote check lets the backup continue; any other code is logged
		// together with the server.
		int result = validateRemoteLicense(user);
		if (result != 1) {
			LoggingFW.log(40000, this, user + StringDecoder.decode("") + result);
			return;
		}

		UserManager userMgr = UserManagerFactory.getInstance().createUserManager();
		List<UserBean> users = userMgr.getAllUsers();

		int i = 0;
		while (i < users.size()) {
			// The holder's repository folder is read twice: once for the log message and once for
			// the path handed to backupPath.
			DefaultUserHolder uHolder = userMgr.fetchUserHolder(((UserBean) users.get(i)).getLogin(), null);
			LoggingFW.log(10000, emptyValue, StringDecoder.decode("") + uHolder.getFullRepositoryPath()
					+ StringDecoder.decode("") + user);
			String repositoryPath = uHolder.getFullRepositoryPath().getAbsolutePath();
			i++;
			// Passing addToQueue as true means a repository folder already being backed up is
			// queued for processQueue instead of being dropped.
			backupPath(repositoryPath, user, true, null);
		}
	}

	/**
	 * Repeats backupUser for each server, so each one gets its own remote license check and pass
	 * over all users.
	 */
	public void backupAllUsers() {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> list = getUserList();
		if (list == null) {
			return;
		}

		int i = 0;
		while (i < list.size()) {
			backupUser((String) list.get(i++));
		}
	}

	/**
	 * Plain string prefix test against the running entries, so an entry named /data/a covers
	 * /data/a/x and also /data/ab. An empty entry name covers every path.
	 */
	private boolean isPathCovered(String path) {
		List<TaskStatus> list = getEntries();
		int i = 0;
		while (i < list.size()) {
			if (path.startsWith(((TaskStatus) list.get(i)).getName())) {
				return true;
			}
			i++;
		}
		return false;
	}

	/**
	 * Sends the work folder to every backup server in a background thread and
	 * deletes it afterwards.
	 */
	public void runCleanupAsync() {
		// Nothing happens without a valid license or an existing work folder, so no thread is
		// started in those cases.
		if (!isLicenseValid()) {
			return;
		}

		if (!getWorkFolder().exists()) {
			return;
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				List<String> list = getUserList();
				if (list == null) {
					return;
				}

				int i = 0;
				while (i < list.size()) {
					// Each server receives the work folder and the export file first; the folder
					// is deleted only after the loop finishes.
					backupArchive((String) list.get(i++));
				}
				FileUtils.deleteRecursively(getWorkFolder());
			}

		};
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * The backupConfig methods below differ only in their license check and in the type code they
	 * pass, which selects one file in backupConfigByType.
	 */
	public void backupSecondary() {
		if (isLicenseValid() == false) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> all = getUserList();
		if (all == null) {
			return;
		}

		int i = 0;
		while (i < all.size()) {
			String userLogon = all.get(i);
			i++;
			// Type 64 selects the file returned by SettingsStore.
			backupConfigByType(userLogon, 64);
		}
	}

	public void backupUserConfigFile() {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> all = getUserList();
		if (all == null) {
			return;
		}

		int i = 0;
		while (i < all.size()) {
			String userLogon = all.get(i);
			i++;
			// Type 8 selects the user manager's configuration file.
			backupConfigByType(userLogon, 8);
		}
	}

	public void backupAdditionalConfig() {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> all = getUserList();
		if (all == null) {
			return;
		}

		int i = 0;
		while (i < all.size()) {
			String userLogon = all.get(i);
			i++;
			// Type 256 selects a file in the static configuration folder.
			backupConfigByType(userLogon, 256);
		}
	}

	public void backupExtraConfig() {
		if (!isLicenseValid()) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> all = getUserList();
		if (all == null) {
			return;
		}

		int i = 0;
		while (i < all.size()) {
			String userLogon = all.get(i);
			i++;
			// Type 32 selects another file in the static configuration folder.
			backupConfigByType(userLogon, 32);
		}
	}

	public void backupSupplementalConfig() {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> all = getUserList();
		if (all == null) {
			return;
		}

		int i = 0;
		while (i < all.size()) {
			String userLogon = all.get(i);
			i++;
			// Type 128 selects a third file in the static configuration folder.
			backupConfigByType(userLogon, 128);
		}
	}

	/**
	 * Backs up a single configuration file; the type selects the file and is passed on to the server.
	 * Unknown types are ignored.
	 */
	private void backupConfigByType(String userLogon, int type) {
		// The switch covers types 4, 8, 32, 64, 128 and 256. Other callers in this class also send
		// types 0 and 16, but they call backupSingleFile directly.
		File fileToBackup;
		switch (type) {
		case 8:
			fileToBackup = new File(DefaultUserManager.getInstance().getUserConfigFileName());
			break;
		case 256:
			fileToBackup = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
			break;
		case 4:
			fileToBackup = new File(StaticConfig.getInstance().getConfigFolder(), "");
			break;
		case 32:
			fileToBackup = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
			break;
		case 64:
			fileToBackup = SettingsStore.getInstance().getConfigFile();
			break;
		case 128:
			fileToBackup = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
			break;
		default:
			return;
		}

		// A fresh worker is created per call with the worker setting read at that moment.
		DRRunner worker = createSyncWorker();
		worker.backupSingleFile(fileToBackup, userLogon, type, null);
	}

	/**
	 * Sends a single file to all backup servers in a background thread.
	 */
	public void backupFileAsync(final File file) {
		// The license is checked on the caller's thread; backupFileToAll checks it again inside
		// the new thread.
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		Runnable backupRunner = new Runnable() {
			@Override
			public void run() {
				backupFileToAll(file);
			}
		};

		// Each call starts its own thread that nobody joins, so calls made close together can send
		// files concurrently.
		Thread wrapperThread = new Thread(backupRunner);
		wrapperThread.start();
	}

	public int getLicenseState() {
		// Reads an integer setting that defaults to 0; the code treats only the value 2 as a valid
		// license.
		return AppConfig.getInstance().getIntValue("", 0);
	}

	public void runSyncForUsers() {
		if (isLicenseValid() == false) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> all = getUserList();
		if (all == null) {
			return;
		}

		int i = 0;
		while (i < all.size()) {
			// Each server gets the same path, and addToQueue is false, so a server is skipped
			// while that path is covered.
			backupPath("", (String) all.get(i++), false, null);
		}
	}

	private DRRunner createSyncWorker() {
		// The integer setting defaults to 5 and goes unchanged to the DRRunner constructor.
		int intValue = AppConfig.getInstance().getIntValue("", 5);
		return new DRRunner(intValue);
	}

	private void processQueue() {
		// The queue is not processed while any scheduleBackup run is active, so queued folders
		// wait for the next ten-minute pass.
		if (lastRunTimes.size() > 0) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}
		int i = 0;
		// At most 10001 items are handled per pass, because i runs from 0 through 10000. On the
		// last one, the number still waiting is logged.
		while (i <= 10000) {
			if (pendingQueue.isEmpty()) {
				break;
			}

			TaskStatus stat = pendingQueue.pop();
			if (stat == null) {
				return;
			}

			// addToQueue is false, so an item whose path is still covered is dropped rather than
			// put back in the queue.
			backupPath(stat.getName(), stat.getPath(), false, null);
			if (i == 10000) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + pendingQueue.size());
			}
			i++;
		}
	}

	/**
	 * @return true if an equal entry is already waiting in the queue
	 */
	private boolean enqueueEntry(TaskStatus status) {
		try {
			if (status == null) {
				return false;
			}

			// Relies on TaskStatus equality. When this returns false, including after a caught
			// error, backupPath adds the status to the queue.
			return pendingQueue.contains(status);
		} catch (Throwable t) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("")
					+ t.getMessage() + StringDecoder.decode("") + status.getName());
		}
		return false;
	}

	public void startRegistrationAsync() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(StringDecoder.decode(""));

				// Servers are handled one after another inside this single thread, because
				// scheduleBackup is called with async false.
				for (String userName : getUserList()) {
					scheduleBackup(userName, false);
				}
			}
		};
		Thread thread = new Thread(task);
		thread.start();
	}

	/**
	 * @return true if license is ok, false otherwise
	 */
	public boolean isLicenseValid() {
		// The state is read again after checkLicenseDue, which may have rewritten the
		// configuration.
		checkLicenseDue();

		if (getLicenseState() != 2) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sends the metadata of the given file to every backup server.
	 */
	public void backupFileToAll(File file) {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> all = getUserList();
		if (all == null) {
			return;
		}

		int i = 0;
		while (i < all.size()) {
			// A new worker is created for each server rather than shared across the loop.
			DRRunner worker = createSyncWorker();
			String user = (String) all.get(i++);
			worker.sendFileMetadata(user, file);
		}
	}

	public List<TaskStatus> getEntries() {
		// Returns a new list of the running entries, so callers can iterate it while backups start
		// and finish.
		List<TaskStatus> list = new ArrayList<TaskStatus>();

		list.addAll(entries.values());

		return list;
	}

	public ListIterator<TaskStatus> getQueueIterator() {
		// Unlike getEntries, this iterates the live queue rather than a copy.
		return pendingQueue.iterator();
	}

	public int getQueueSize() {
		// Returns -1 when no queue exists and -2 when reading its size fails, so any negative
		// value is an error signal rather than a count.
		if (pendingQueue == null)
			return -1;
		try {
			return pendingQueue.size();
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("")
					+ e.getMessage());
			return -2;
		}
	}

	public Iterator<TaskStatus> getEntryIterator() {
		return entries.values().iterator();
	}

	public void removeEntry(String name) {
		// Logs the time since the entry's start only when the name was actually registered.
		TaskStatus status = entries.remove(name);
		if (status != null) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode("") + name + StringDecoder.decode("")
					+ FileUtil.formatDuration(status.getElapsedTime()));
		}
	}

	public void registerEntry(String name, int status) {
		TaskStatus entry = new TaskStatus();
		entry.setStatus(status);
		// The counter is advanced before the duplicate check, so a rejected entry still uses up a
		// number.
		entry.setFlags(++idCounter);
		entry.setName(name);
		entry.setStartTime(System.currentTimeMillis());

		// An existing entry with the same name is kept unchanged, including its start time.
		if (entries.containsKey(name)) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + name);
			return;
		}

		entries.put(name, entry);
	}

	public void runAllBackups() {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> list = getUserList();
		if (list == null) {
			return;
		}

		int i = 0;
		while (i < list.size()) {
			String userName = (String) list.get(i++);
			// backupUserSafely catches every Throwable, so a failing server does not stop the loop
			// for the remaining servers.
			backupUserSafely(userName);
		}

		copyConfigFiles();
	}

	public void scheduleBackup(String userName, boolean async) {
		if (isLicenseValid() == false) {
			return;
		}

		// Only one scheduled backup may run at a time
		if (TransferStats.getInstance().active) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + TransferStats.getInstance().toString());
			return;
		}

		// Marks the transfer as active before the ten-day test below, so later calls see it as
		// running.
		TransferStats.getInstance().start(userName);

		final String path = userName;
		Long last = lastRunTimes.get(path);
		if (last != null) {
			// ten days
			if (last.longValue() + (10 * 24 * 60 * 1000 * 60) > System.currentTimeMillis()) {
				LoggingFW.log(30000, this, StringDecoder.decode("") + FileUtil.formatDate(last.longValue()));
				return;
			}
		}

		Runnable runner = new Runnable() {

			@Override
			public void run() {
				long timeStart = System.currentTimeMillis();
				lastRunTimes.put(path, new Long(timeStart));
				try {
					// A null server name backs up every server through runAllBackups instead of a
					// single one.
					if (path == null) {
						LoggingFW.log(20000, this, StringDecoder.decode(""));
						runAllBackups();
						LoggingFW.log(20000, this, StringDecoder.decode("")
								+ FileUtil.formatDuration(System.currentTimeMillis() - timeStart));
					} else {
						LoggingFW.log(20000, this, StringDecoder.decode("") + path);
						backupUserSafely(path);
						LoggingFW.log(20000, this, StringDecoder.decode("") + path + StringDecoder.decode("")
								+ FileUtil.formatDuration(System.currentTimeMillis() - timeStart));
					}

				} catch (Throwable t) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());

				} finally {
					// The server's entry and the active transfer flag are cleared whether the
					// backup succeeded or threw.
					lastRunTimes.remove(path);
					TransferStats.getInstance().stop();
				}

			}
		};

		// With async true, the caller returns at once and the runner continues on a new thread;
		// otherwise the backup completes before this method returns.
		if (async) {
			Thread thread = new Thread(runner);
			thread.start();
			return;
		}
		runner.run();
	}

	/**
	 * Backs up projects, repository folders and configuration files to the given server.
	 */
	private void backupUserFully(String userLogon) {
		// backupProjects checks the remote license itself, so a failed check skips only the
		// projects. The folders and files below are still sent.
		backupProjects(userLogon);
		backupPath(StringDecoder.decode(""), userLogon, false, null);
		backupPath(StringDecoder.decode(""), userLogon, false, null);
		backupPath("", userLogon, false, null);
		backupPath(StringDecoder.decode(""), userLogon, false, null);
		backupConfigByType(userLogon, 4);
		backupConfigByType(userLogon, 8);
		backupConfigByType(userLogon, 256);
		backupConfigByType(userLogon, 64);
		backupConfigByType(userLogon, 32);
		backupConfigByType(userLogon, 128);

		// Sends the properties store file with type 0, and only when the file exists.
		File file = PropertiesStore.getFile();
		if (file.exists()) {
			createSyncWorker().backupSingleFile(file, userLogon, 0, null);
		}
	}

	/**
	 * A lighter variant of backupUserFully that sends two folders and the properties file but no
	 * projects or typed configuration files.
	 */
	private void backupUserSettings(String userLogon) {
		backupPath(StringDecoder.decode(""), userLogon, false, null);
		backupPath("", userLogon, false, null);
		DRRunner runner = createSyncWorker();
		File file = PropertiesStore.getFile();
		if (file.exists()) {
			runner.backupSingleFile(file, userLogon, 0, null);
		}
	}

	public void backupAllUserSettings() {
		if (!isLicenseValid()) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> list = getUserList();
		if (list == null) {
			return;
		}

		int i = 0;
		while (i < list.size()) {
			backupUserSettings((String) list.get(i++));
		}
	}

	/**
	 * Backs up the work folder and an export file created in it to the given server.
	 */
	protected void backupArchive(String user) {
		File workFolder = getWorkFolder();
		backupPath(workFolder.getPath(), user, false, null);

		// The export file is written into the work folder after that folder has been sent, so it
		// goes as a separate type 16 transfer.
		File compressedOutFile = new File(workFolder, StringDecoder.decode(""));
		FileUtil.writeToFile(compressedOutFile, StringDecoder.decode(""));

		DRRunner runner = createSyncWorker();
		runner.backupSingleFile(compressedOutFile, user, 16, null);

		// The file is removed after sending; runCleanupAsync later deletes the whole work folder.
		compressedOutFile.delete();

	}

	/**
	 * Backs up the folder at the given path. When the path is already being backed up,
	 * the request is queued if <code>addToQueue</code> is set and dropped otherwise.
	 */
	public void backupPath(String path, String user, boolean addToQueue, DRProfileBackupHolder holder) {
		// Register, transfer and remove form the lifecycle of one entry. While it is registered,
		// other calls for the same or a deeper path are queued or dropped.
		boolean covered = isPathCovered(path);
		if (covered) {
			if (addToQueue) {
				TaskStatus status = new TaskStatus();
				status.setName(path);
				status.setStatus(STATUS_PARTIAL);
				status.setPath(user);
				status.setStartTime(System.currentTimeMillis());

				boolean found = enqueueEntry(status);

				if (!found) {
					pendingQueue.add(status);
				}
			}
			return;
		}

		// The status is registered before the transfer and removed after it, whatever the outcome,
		// because every exception is caught in between.
		registerEntry(path, STATUS_PARTIAL);
		try {
			DRRunner runner = createSyncWorker();
			File file = new File(path);
			runner.backupDirectoryTree(file, user, 0, holder);
		} catch (VelroniaException ex) {
			// Error code 100 is logged without the exception message; other codes include it.
			if (ex.getErrorCode() == 100) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + user + StringDecoder.decode(""));
			} else {
				LoggingFW.log(40000, this, StringDecoder.decode("") + user + StringDecoder.decode("") + ex.getMessage());
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + path + StringDecoder.decode(""));
		}
		removeEntry(path);
	}

	public void backupUserSafely(String user) {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}
		String startTime = "" + System.currentTimeMillis();
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + startTime + StringDecoder.decode("") + user);
		try {
			// Backs up all users' repository folders first, then projects, folders and
			// configuration files; each step repeats the remote license check.
			backupUser(user);
			backupUserFully(user);
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("")
					+ t.getMessage());
			LoggingFW.log(40000, logTag, StringDecoder.decode("") + startTime + StringDecoder.decode("") + user
					+ StringDecoder.decode("") + t.getMessage());
		}
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + startTime + StringDecoder.decode("") + user);
	}

	/**
	 * Backs up the given profile of a user to all backup servers, followed by the report files.
	 */
	public void backupProfile(String user, String profile) {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}
		// A null holder means the registry did not accept this profile and user, so nothing is
		// sent.
		DRProfileBackupHolder holder = DRProfileRegistry.getInstance().addProfile(profile, user);
		if (holder == null) {
			LoggingFW.log(20000, this, StringDecoder.decode("") + profile + StringDecoder.decode("") + user
					+ StringDecoder.decode(""));
			return;
		}
		// The finally block removes the holder from the registry on every path, including the
		// early return when the server list is null.
		try {
			List<String> list = getUserList();
			if (list == null) {
				return;
			}
			int i = 0;
			while (i < list.size()) {
				String server = (String) list.get(i++);
				backupProfileToServer(user, profile, server, holder);
			}
			// The summary file is sent only after the profile has gone to every server, in a
			// second pass over the list.
			File summaryFile = BackupReporter.getInstance().getSummaryFile();
			i = 0;
			while (i < list.size()) {
				DRRunner runner = createSyncWorker();
				String server = (String) list.get(i++);
				runner.backupSingleFile(summaryFile, server, 0, holder);
			}
			File reportFile = BackupReporter.getInstance().getReportFile(user, profile);
			i = 0;
			while (i < list.size()) {
				String reportPath = reportFile.getPath();
				String server = (String) list.get(i++);
				// The report is sent as a folder through backupPath without queuing, so it is
				// skipped for any server where that path is covered.
				backupPath(reportPath, server, false, holder);
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getMessage());
		} finally {
			DRProfileRegistry.getInstance().removeProfile(holder);
		}
	}

	private void backupProfileToServer(String user, String profile, String server, DRProfileBackupHolder holder) {
		String startTime = "" + System.currentTimeMillis();
		LoggingFW.log(10000, logTag, StringDecoder.decode("") + startTime + StringDecoder.decode("") + server
				+ StringDecoder.decode("") + profile + StringDecoder.decode("") + user);
		try {
			UserManager userManager = UserManagerFactory.getInstance().createUserManager();
			DefaultUserHolder userHolder = userManager.fetchUserHolder(user, null);
			// A missing user ends the method early, but the finally block still logs the end line.
			if (userHolder == null) {
				return;
			}

			File root = userHolder.getFullRepositoryPath();
			if (root.exists()) {
				// The profile folder is queued when busy, because addToQueue is true here.
				backupPath(root.getAbsolutePath() + "" + profile, server, true, holder);
			}

			// These two single files are sent even when the repository root does not exist.
			File file = new File(root, profile + "");
			DRRunner runner = createSyncWorker();
			runner.backupSingleFile(file, server, 0, holder);
			runner.backupSingleFile(new File(root, profile + StringDecoder.decode("")), server, 0, holder);

			DeleteRetentionCleaner cleaner = new DeleteRetentionCleaner(user);
			File cleanerFile = cleaner.getInfoFile();
			if (cleanerFile != null && cleanerFile.exists()) {
				runner.backupSingleFile(cleanerFile, server, 0, holder);
			}
			// finish is called after the optional upload of the retention info file, but it is
			// skipped when an earlier step throws.
			cleaner.finish();
		} catch (Throwable t) {
			// The transferred byte count is added to both the error and end messages only when a
			// holder was supplied.
			String transferred = holder != null
					? StringDecoder.decode("") + holder.getTotalTransferredBytesStr() : "";
			LoggingFW.log(40000, this, StringDecoder.decode("") + t.getClass().getName() + StringDecoder.decode("")
					+ t.getMessage());
			LoggingFW.log(40000, logTag, StringDecoder.decode("") + startTime + StringDecoder.decode("") + server
					+ StringDecoder.decode("") + profile + StringDecoder.decode("") + user + StringDecoder.decode("")
					+ t.getMessage() + transferred);
		} finally {
			String transferred = holder != null
					? StringDecoder.decode("") + holder.getTotalTransferredBytesStr() : "";
			LoggingFW.log(10000, logTag, StringDecoder.decode("") + startTime + StringDecoder.decode("") + server
					+ StringDecoder.decode("") + profile + StringDecoder.decode("") + user + transferred);
		}
	}

	/**
	 * Backs up the folders of all projects to the given server once its license is confirmed.
	 */
	private void backupProjects(String server) {
		if (getLicenseState() != 2) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		// Projects are sent only when the server returns 1 from the remote check.
		int result = validateRemoteLicense(server);
		if (result != 1) {
			LoggingFW.log(40000, this, server + StringDecoder.decode("") + result);
			return;
		}

		Iterator<?> iter = ProjectManager.getInstance().getProjects().iterator();
		while (iter.hasNext()) {
			File folder = ((Project2) iter.next()).getFolder();
			backupPath(folder.getAbsolutePath(), server, true, null);
		}
	}

	public void onEvent(int eventId, Object arg) {
		// Compares by identity with the AppConfig singleton and runs on the caller's thread, so
		// the save notifier waits for the type 4 backup.
		if (eventId == 2 && arg == AppConfig.getInstance()) {
			runScheduledSync();
		}
	}

	public String getPlatformSuffix() {
		String suffix = "";
		// Categories are tested in the order zero, two, one; the first match wins, and the last
		// suffix is the fallback.
		if (OsDetector.isCategoryZero()) {
			suffix = "";
		} else if (OsDetector.isCategoryTwo()) {
			suffix = StringDecoder.decode("");
		} else if (OsDetector.isCategoryOne()) {
			suffix = StringDecoder.decode("");
		} else {
			suffix = StringDecoder.decode("");
		}
		return suffix;
	}

	/**
	 * Asks the given backup server for its license information.
	 * @return 1 if valid, 2 on a platform mismatch, 3 on a time zone mismatch, 0 if
	 * the answer is not valid, -1 if there is no answer and -2 on errors
	 */
	public int validateRemoteLicense(String address) {
		try {
			URL url = new URL(address);
			// The request address is rebuilt from protocol, host and port, so any path or query in
			// the given address is dropped. URL.getPort returns -1 when no port is given, and that
			// value is used as is.
			address = url.getProtocol() + StringDecoder.decode("") + url.getHost() + StringDecoder.decode("")
					+ url.getPort() + StringDecoder.decode("");
			String response = new ProxyAwareHttpConnector().fetchContent(address, 30000);
			if (response == null) {
				return -1;
			}
			// Fewer than two tokens, or first two tokens that differ from the expected markers,
			// give result 0.
			Tokenizer tokens = new Tokenizer(response.trim(), "");
			if (tokens.countTokens() < 2) {
				return 0;
			}
			if (tokens.getToken(0).equals("") && tokens.getToken(1).equals("")) {
				boolean platformMatches = true;
				boolean timeZoneMatches = true;
				if (tokens.countTokens() >= 3) {
					// A missing third or fourth token counts as a match, so a short answer with
					// valid markers returns 1.
					platformMatches = tokens.getToken(2).equals(getPlatformSuffix());
				}
				if (tokens.countTokens() >= 4) {
					// TimeZone.getOffset returns milliseconds, so a host at UTC+1 without daylight
					// saving must send 3600000.
					timeZoneMatches = tokens.getToken(3)
							.equals("" + TimeZone.getDefault().getOffset(System.currentTimeMillis()));
					if (!timeZoneMatches) {
						LoggingFW.log(40000, this, StringDecoder.decode("")
								+ TimeZone.getDefault().getOffset(System.currentTimeMillis())
								+ StringDecoder.decode("") + tokens.getToken(3) + StringDecoder.decode(""));
					}
				}
				if (timeZoneMatches && platformMatches) {
					return 1;
				}
				// When both platform and time zone differ, the platform result 2 is returned.
				if (!platformMatches) {
					return 2;
				}
				if (!timeZoneMatches) {
					return 3;
				}
			}
			return 0;
		} catch (MalformedURLException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		// Only malformed addresses and I/O failures lead here; other runtime exceptions reach the
		// caller.
		return -2;
	}

	/**
	 * Checks the local license at most once an hour.
	 * @return true if the license state was reset
	 */
	public boolean checkLicenseDue() {
		if (getLicenseState() != 2) {
			return false;
		}

		// The check runs at most once per 3,600,000 ms (one hour). lastCheck is updated before the
		// license is examined, so an error still waits for the next hour.
		if (lastCheck + 3600000L > System.currentTimeMillis()) {
			return false;
		}

		lastCheck = System.currentTimeMillis();
		LicenseManager manager = new LicenseManager();
		if (manager.isExpired()) {
			return false;
		}

		// A license that is not expired and whose type is below 2 gets a configuration value
		// written and saved. In that case the method returns true unless saving fails.
		if (manager.getLicenseType() < 2) {
			try {
				AppConfig.getInstance().setConfigValue("", "");
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				return false;
			}
			return true;
		}
		return false;
	}

	public void runScheduledSync() {
		if (!isLicenseValid()) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		List<String> list = getUserList();
		if (list == null) {
			return;
		}
		int i = 0;
		while (i < list.size()) {
			String userName = (String) list.get(i++);
			// Type 4 is sent only by this method and backupUserFully.
			backupConfigByType(userName, 4);
		}
	}

	/**
	 * Starts a thread that processes the queued backups every ten minutes.
	 */
	public void startQueueProcessor() {
		if (!isLicenseValid()) {
			return;
		}

		Runnable task = new Runnable() {
			@Override
			public void run() {
				while (true) {
					// The first pass happens ten minutes after start, and the loop never ends.
					// Each call starts a further thread.
					FileUtil.sleep(600000);
					processQueue();
				}
			}
		};
		Thread thread = new Thread(task);
		thread.start();
	}

	public void copyConfigFiles() {
		if (!isLicenseValid()) {
			LoggingFW.log(10000, emptyValue, StringDecoder.decode(""));
			return;
		}

		DRRunner runner = createSyncWorker();
		List<String> list = getUserList();
		if (list == null) {
			return;
		}

		// The four files are resolved once, before the loop, but each file's existence is checked
		// again for every server.
		File firstFile = new File(String.valueOf(StaticConfig.getInstance().getConfigFolder())
				+ FileUtil.FILE_SEPARATOR + StringDecoder.decode(""));
		File exceptionsFile = ServerFileExceptions.getInstance().getFile();
		File secondFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
		File thirdFile = new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));

		int i = 0;
		while (i < list.size()) {
			if (firstFile.exists()) {
				runner.backupSingleFile(firstFile, (String) list.get(i), 0, null);
			}
			if (exceptionsFile.exists()) {
				runner.backupSingleFile(exceptionsFile, (String) list.get(i), 0, null);
			}
			if (secondFile.exists()) {
				runner.backupSingleFile(secondFile, (String) list.get(i), 0, null);
			}
			if (thirdFile.exists()) {
				runner.backupSingleFile(thirdFile, (String) list.get(i), 0, null);
			}
			i++;
		}
	}

	public File getWorkFolder() {
		return new File(StringDecoder.decode(""));
	}

	/**
	 * Copies the current folder into the work folder, leaving out one file.
	 */
	public void copyToWorkFolder() {
		File source = new File("");
		// Goes through getInstance, which returns this same shared object.
		File target = getInstance().getWorkFolder();
		if (!target.exists()) {
			// The result of mkdirs is not checked; a failure shows up as an IOException from
			// copyFolder.
			target.mkdirs();
		}

		FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Comparison ignores case, so one file name is excluded in any letter case.
				if (file.getName().equalsIgnoreCase(StringDecoder.decode(""))) {
					return false;
				}
				return true;
			}
		};

		try {
			FileUtil.copyFolder(source, target, filter, false);
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
	}

	public void archiveIfCrowded() {
		if (!isLicenseValid()) {
			return;
		}

		File[] files = new File("").listFiles();
		if (files == null) {
			return;
		}
		// Copies only when the listing has more than two entries; a null listing returns without
		// copying.
		if (files.length > 2) {
			copyToWorkFolder();
		}
	}

	/**
	 * Collects the server side file information for the given folder of a user's repository.
	 */
	public List<DRFileDiffHolder> getFileDiffs(String user, String subPath, String server) throws VelroniaException {
		DefaultUserHolder holder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(user, null);
		if (holder == null) {
			// Both a missing user and a missing repository folder are reported as
			// VelroniaException rather than an empty list.
			throw new VelroniaException(StringDecoder.decode("") + user);
		}

		File fullRepositoryPath = holder.getFullRepositoryPath();
		if (!fullRepositoryPath.exists()) {
			throw new VelroniaException(StringDecoder.decode("") + user + StringDecoder.decode("")
					+ fullRepositoryPath);
		}

		// The sub path is appended by plain concatenation, so it must carry its own separator.
		String folderPath = fullRepositoryPath.getAbsolutePath() + "" + subPath;
		List<DRFileDiffHolder> list = new ArrayList<DRFileDiffHolder>();
		// The server argument travels on as the user parameter of the helpers below.
		collectFilesRecursive(list, new File(folderPath), server);
		return list;
	}

	/**
	 * Walks all subfolders first and then collects the file information of the folder itself.
	 */
	private void collectFilesRecursive(List<DRFileDiffHolder> diffList, File folder, String user) {
		File children[] = folder.listFiles();
		// A folder that cannot be listed is skipped entirely, including its own remote listing,
		// and the walk continues with the folder's siblings.
		if (children == null) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + folder + StringDecoder.decode(""));
			return;
		}
		File file;
		for (int i = 0, l = children.length; i < l; i++) {
			file = children[i];
			if (file.isDirectory())
				collectFilesRecursive(diffList, file, user);
		}

		// Post-order: for root/a/b, the listings are added for b, then a, then root, so the
		// deepest folders come first in the result.
		collectDiffs(diffList, folder, user);
	}

	/**
	 * Adds one holder per file that the server knows in the given folder.
	 */
	private void collectDiffs(List<DRFileDiffHolder> diffHolders, File folder, String user) {
		// Uses the no-argument constructor instead of createSyncWorker, so the configured worker
		// setting does not apply here.
		DRRunner runner = new DRRunner();
		try {
			List<FileInfo> list = runner.fetchRemoteFileList(folder, user, null);
			if (list == null) {
				return;
			}

			Iterator<FileInfo> iter = list.iterator();
			while (iter.hasNext()) {
				FileInfo fi = iter.next();

				DRFileDiffHolder diffHolder = new DRFileDiffHolder();
				// The remote timestamp and length are stored as the slave values for comparison
				// with the local file.
				diffHolder.slaveLmd = fi.getTimestamp();
				diffHolder.slaveSize = fi.getLength();
				diffHolder.setLocalFile(folder.getAbsoluteFile(), fi.getPath());

				// Holders added before a failure stay in the list, so a caught exception leaves a
				// partial result rather than an empty one.
				diffHolders.add(diffHolder);
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + folder + StringDecoder.decode("") + user
					+ StringDecoder.decode("") + ex.getMessage());
		}
	}
}
