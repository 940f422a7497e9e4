/*
 * Runs the client's background service work from one shared instance that getInstance creates
 * lazily. One thread renames stale files every five seconds. A periodic loop applies updates,
 * launches pending profiles and pings the server, and a watchdog ends the process when an exit
 * file appears. syncWithServer posts a ping built from settings and profiles, and dispatchCommand
 * maps each reply's protocol version to an action: either launching a detached client with
 * arguments from getBaseArgs and its helpers, or writing a reply into the ping's extra data.
 * Reply-bearing commands make syncWithServer post again. These threads share state such as
 * profileFilter, the sequence counter and the syncing and updating flags.
 */
package com.velronia.syncrify.client.command;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.CommandLine;
import com.velronia.commons.util.FileFilterRules;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.HashUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.bean.PingDataForProfile;
import com.velronia.syncrify.client.AppPaths;
import com.velronia.syncrify.client.BackupFolder;
import com.velronia.syncrify.client.BackupProfile;
import com.velronia.syncrify.client.BaseSyncSource;
import com.velronia.syncrify.client.ClientSettings2;
import com.velronia.syncrify.client.ProfileFetcher;
import com.velronia.syncrify.client.ProxyAwareHttpConnector;
import com.velronia.syncrify.client.ReportGenerator;
import com.velronia.syncrify.client.SyncrifyLauncher;
import com.velronia.syncrify.client.service.ServiceScripts;
import com.velronia.syncrify.ping.FileSnapshot;
import com.velronia.syncrify.ping.PingData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles the background tasks of the client service: polling the server for commands, running
 * pending profiles and downloading client updates.
 */
public class ServiceCommandHandler {

	/**
	 * Set by the report download thread while it runs; startDownloadTask refuses to start another
	 * download while it is true.
	 */
	private boolean updating;
	/**
	 * True while a sync thread is inside syncWithServer; startSyncThread will not start a second
	 * sync while it is set.
	 */
	private boolean syncing;
	/**
	 * Construction time in milliseconds, sent to the server as the client's running-since value.
	 */
	private long startTime;

	/**
	 * Passed to ProfileFetcher to find the ping URL and appended to profile launch arguments. When
	 * it is null, syncWithServer resolves it again from a system property or the server URL.
	 * Command 6 sets it to a new path and command 7 sets it back to null.
	 */
	private String profileFilter;

	/**
	 * Finish time of the last update download. It starts at zero, so the first scheduleCacheUpdate
	 * call always proceeds.
	 */
	private long lastRunTime = 0;


	/**
	 * Sequence number sent to the server with each ping
	 */
	private long sequence;

	/**
	 * Created by getInstance on first use.
	 */
	private static ServiceCommandHandler instance = null;

	/**
	 * Each background loop checks this after its sleep, so setting it ends those loops within one
	 * sleep period.
	 */
	boolean stopped;

	/**
	 * Incremented only after runPeriodicTasks returns without throwing.
	 */
	long runCount;

	/**
	 * Log source for static code and for the anonymous Runnables, where this refers to the
	 * Runnable rather than the handler.
	 */
	static final Object logSource = "";

	/**
	 * Check if there is an update; if there is then relaunch this process so that the current
	 * Client process is automatically updated to the next version.
	 */
	public boolean tryApplyUpdate() {
		String installDir = AppPaths.getInstance().getDataDir();
		File keyDir = new File(installDir, "");
		// The flag file sits in the data directory; without it no update check is made.
		File dstFile = new File(keyDir, SyncrifyService.updateFlagFile);
		if (dstFile.exists()) {
			LoggingFW.log(10000, this, unnamed.G.L("") + dstFile.getName() + unnamed.G.L(""));
			// A relaunch needs both the flag file and a positive hasUpdate check. Returning true
			// tells runPeriodicTasks to skip the rest of its run.
			if (hasUpdate()) {
				relaunchProcess();
				return true;
			}
			LoggingFW.log(20000, this, unnamed.G.L(""));
		} else {
			LoggingFW.log(10000, logSource, dstFile.getAbsolutePath() + unnamed.G.L(""));
		}
		return false;
	}

	/**
	 * Starts a background thread that periodically runs the file cleanup.
	 */
	public void startMonitor() {

		// periodically runs the file cleanup of the handler until it is stopped
		Runnable r = new Runnable() {
			/**
			 * Every 5 seconds run the file cleanup
			 */
			@Override
			public void run() {
				long c = 0;
				while (true) {
					try {
						// The 5 second sleep comes before the stop check, so stopping takes effect
						// at most 5 seconds later; an interrupt only shortens one sleep.
						Thread.sleep(5000L);
					} catch (InterruptedException e) {
						// No worries
					}
					if (stopped) {
						return;
					}
					if (LoggingFW.isDebugEnabled(ServiceCommandHandler.logSource) && c % 20 == 0) {
						LoggingFW.log(10000, ServiceCommandHandler.logSource, unnamed.G.L(""));
						c++;
					}
					// A failing cleanup pass is logged and the loop carries on, so one bad pass
					// does not end the monitor.
					try {
						runFileCleanup();
					} catch (Throwable t) {
						// Inside the Runnable, this is the anonymous Runnable, so it becomes the
						// log source here.
						LoggingFW.log(40000, this, t.getMessage());
					}
				}
			}
		};
		// Returns at once; the thread ends only when stopped is set.
		new Thread(r).start();
	}

	/**
	 * @return true if update was detected.
	 */
	private boolean hasUpdate() {
		// Asks AppPaths whether the file named by the launcher's host property is stale; a true
		// answer is treated as an available update.
		return AppPaths.getInstance().isStaleFile(SyncrifyLauncher.hostProperty);
	}

	/**
	 * Sends the ping data to the server and executes the commands returned in the response.
	 * 
	 * @return status - 1 completed, 2 failure (server URL could not be retrieved), 3 failure (no
	 *         profile found)
	 */
	public int syncWithServer() {

		// The filter is resolved once and then cached: a system property wins, then the server
		// URL. If neither gives a non-blank value, the sync is abandoned with status 2 and the
		// filter stays null for the next attempt.
		if (profileFilter == null) {

			profileFilter = System.getProperty(unnamed.G.L(""));
			if (profileFilter == null) {
				String serverUrl = BackupProfile.findServerUrl();
				if (serverUrl == null || serverUrl.trim().length() <= 0L) {
					LoggingFW.log(20000, this, unnamed.G.L(""));
					return 2;
				}
				profileFilter = serverUrl;
			}
		}

		// With no profiles there is nothing to report, so status 3 is returned before any network
		// call.
		List profileList = BackupProfile.listProfiles(false);
		if (profileList.size() == 0) {
			LoggingFW.log(20000, this, unnamed.G.L(""));
			return 3;
		}

		PingData pingData = new PingData();
		// The ping is enabled only when the configured priority equals the default priority.
		// Disabled pings carry no profile data, and their replies are not decoded.
		pingData.setEnabled(ClientSettings2.getInstance().getPriority() == ClientSettings2.defaultPriority);
		pingData.setClientHostName(ClientSettings2.getInstance().getClientId());
		pingData.setClientBuildNumber(VersionManager.getInstance().getBuildNumber());
		pingData.setAdministrationAllowed(ClientSettings2.getInstance().isAutoUpdate());
		pingData.setClientId(ClientSettings2.getInstance().getDisplayName());

		// The counter grows with each call and again for every repeated post below, so each ping
		// sent carries a larger lastSeen value than the one before.
		sequence++;
		pingData.setLastSeen(sequence);

		/*
		 * Add the profile data, if enabled
		 */
		if (pingData.isEnabled()) {

			pingData.setClientRunningSince(startTime);
			pingData.setTempPathOnClient(ClientSettings2.getInstance().getMaxConnections());
			pingData.setTempPathOnClient(ClientSettings2.getInstance().getAdminEmail() == null
					|| ClientSettings2.getInstance().getAdminEmail().trim().length() == 0
							? unnamed.G.L("") : ClientSettings2.getInstance().getAdminEmail());

			// One PingDataForProfile is filled per listed profile name, in list order.
			for (int i = 0; i < profileList.size(); i++) {
				PingDataForProfile ppd = new PingDataForProfile();
				BackupProfile bp = new BackupProfile((String) profileList.get(i));
				ppd.inflate(bp);
				pingData.addProfile(ppd);
			}
		}

		String retData;
		ProxyAwareHttpConnector httpRunner;
		Map parmMap;
		int status;
		// The loop repeats only when status ends as 1, which needs a command that produced reply
		// data and administration to be allowed. Every other outcome ends the loop, including a
		// reply that fails to decode, a disabled ping and an IOException.
		do {
			status = 0;
			// The URL is fetched again on each pass, using the cached profile filter.
			String url = new ProfileFetcher().fetch(profileFilter, unnamed.G.L(""));
			httpRunner = new ProxyAwareHttpConnector();
			parmMap = new HashMap(3);
			parmMap.put(unnamed.G.L(""), unnamed.G.L(""));
			parmMap.put(unnamed.G.L(""), pingData.toXml());

			try {
				retData = httpRunner.post(url, parmMap, "", 720000);

				// Decode the response
				if (pingData.isEnabled()) {
					if (pingData.loadFromXml(retData)) {
						// dispatchCommand returns 1 for commands that wrote a reply into extra
						// data and -1 otherwise. Example: a reply with version 100006 fills extra
						// data with profile names and returns 1, so with administration allowed
						// the ping is posted again.
						status = dispatchCommand(pingData);
						if (pingData.isAdministrationAllowed() && status == 1) {
							status = 1;
							// The repeated post carries the next sequence number in lastSeen.
							pingData.setLastSeen(++sequence);
							LoggingFW.log(10000, logSource, unnamed.G.L("") + pingData.getExtraData());
						} else {
							status = 0;
						}
					} else {
						LoggingFW.log(20000, this, unnamed.G.L("") + retData);
					}
				}
			} catch (IOException excp) {
				LoggingFW.log(20000, this, unnamed.G.L("") + excp.getMessage());
			}
		} while (status != 0);

		// Returns 1 once the loop ends, whether or not the server was reached.
		return 1;
	}

	/**
	 * Watches for an exit file and terminates the process when it appears.
	 */
	public void startExitWatchdog() {

		// The watchdog runs only when the named system property is set.
		if (System.getProperty(unnamed.G.L("")) == null) {
			return;
		}
		final File exitFile = new File(AppPaths.getInstance().getDataDir(), unnamed.G.L(""));
		// An exit file left from an earlier run is removed first; otherwise the new process would
		// exit on the watchdog's first check.
		if (exitFile.exists()) {
			exitFile.delete();
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setName(unnamed.G.L(""));
				while (true) {
					FileUtil.sleepMillis(5000);
					// Checked every 5 seconds. The file is deleted before exiting so the next
					// start does not find it.
					if (exitFile.exists()) {
						exitFile.delete();
						System.exit(0);
					}
				}
			}
		};

		new Thread(r).start();
	}

	/**
	 * Checks the service status and, if necessary, tries to recover it.
	 */
	private void handleServiceStatus() {
		BaseSyncSource source = null;
		source = new BaseSyncSource();
		// A result of 0 is logged and nothing more is done, while -1 leads straight to a recovery
		// attempt. Any positive value first cleans up stale state, waits one second and then tries
		// to recover. Negative values other than -1 fall through with no action.
		int status = source.checkStatus();

		if (status == 0) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return;
		} else if (status == -1) {
			if (source.tryRecover()) {
				LoggingFW.log(20000, this, unnamed.G.L(""));
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
		} else if (status > 0) {

			LoggingFW.log(20000, this, unnamed.G.L(""));

			if (source.cleanupStale()) {
				LoggingFW.log(20000, this, unnamed.G.L(""));
			}

			FileUtil.sleepMillis(1000);
			if (source.tryRecover()) {
				LoggingFW.log(20000, this, unnamed.G.L(""));
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
		}
	}

	/**
	 * Builds the command line that launches the Syncrify Client for the specified profile.
	 *
	 * @param profileName
	 *            profile name
	 * @return the complete command line for Syncrify to start
	 */
	protected String[] buildArgsWith(String profileName) {
		// The result is the base arguments, then a fixed marker, then the profile name with
		// BackupProfile.SEPARATOR appended. Example: three base tokens give a five-element array
		// with the marker at index 3 and the profile at index 4.
		String[] tokens = getBaseArgs();
		String[] rc = new String[tokens.length + 2];
		for (int i = 0; i < tokens.length; i++) { // Can use arraycopy function, instead
			rc[i] = tokens[i];
		}
		rc[tokens.length] = unnamed.G.L("");
		rc[tokens.length + 1] = profileName + BackupProfile.SEPARATOR;
		return rc;
	}

	/**
	 * @return number of periodic runs completed till now
	 */
	public long getRunCount() {
		return runCount;
	}

	/**
	 * Sets the flag to stop the maintenance task
	 *
	 * @param flag
	 *            boolean
	 */
	public void setStopped(boolean flag) {
		this.stopped = flag;
	}

	/**
	 * Returns the command line arguments to re-launch the client, depending on which files exist.
	 */
	private String[] getLaunchArgs() {
		File f1 = new File("");
		File f2 = new File(unnamed.G.L(""));

		// The files are tested in a fixed order and the first one found decides the arguments; if
		// none exist, a single-token default is returned.
		if (new File(unnamed.G.L("")).exists()) {
			return new String[] { unnamed.G.L("") };
		}

		if (new File(unnamed.G.L("")).exists()) {
			return new String[] { unnamed.G.L("") };
		}

		if (f1.exists()) {
			return new String[] { unnamed.G.L(""), unnamed.G.L(""), "" };
		}

		if (f2.exists()) {
			return new String[] { unnamed.G.L(""), unnamed.G.L(""), unnamed.G.L("") };
		}
		return new String[] { unnamed.G.L("") };
	}

	/**
	 * Launches the client for the given profile.
	 */

	private void runCommand(String profileName) {
		// The process is started detached, so this returns without waiting for the profile run to
		// finish.
		String args[] = buildArgsWith(profileName);

		LoggingFW.log(20000, logSource, unnamed.G.L("") + FileUtil.join(args, " "));
		ProcessRunner pr = new ProcessRunner();
		pr.startDetached(args, null);
	}

	private void listEntries(PingData pd) {
		FileSnapshot fs;
		// The payload is parsed as a FileSnapshot naming a directory. Bad input sets an error
		// reply, and a missing or unlistable directory gives an empty reply.
		try {
			fs = new FileSnapshot(pd.getPayload());
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this,
					unnamed.G.L("") + e.getMessage() + unnamed.G.L("") + pd.getPayload());
			pd.setExtraData(unnamed.G.L(""));
			return;
		}

		File fl = new File(fs.getPath());
		StringBuffer sb = new StringBuffer(32000);
		if (!fl.exists()) {
			pd.setExtraData("");
			return;
		}
		File[] files = fl.listFiles();
		if (files == null) {
			pd.setExtraData("");
			return;
		}

		// Version 100003 lists directories and then files, 100005 lists only directories and
		// 100004 only files. Each entry is one record line ending in CRLF. Example: under 100003,
		// a folder with two subfolders and one file yields three lines, subfolders first.
		if (pd.getProtocolVersion() == 100003 || pd.getProtocolVersion() == 100005) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					sb.append(new FileSnapshot(files[i]).toRecordString()).append("\r\n");
				}
			}
		}

		if (pd.getProtocolVersion() == 100003 || pd.getProtocolVersion() == 100004) {
			for (int i = 0; i < files.length; i++) {
				if (!files[i].isDirectory()) {
					sb.append(new FileSnapshot(files[i]).toRecordString()).append("\r\n");
				}
			}
		}
		pd.setExtraData(sb.toString());
	}

	/**
	 * Stops and starts the Sync service.
	 */
	private void restartService() {
		WindowsServiceWrapper ws = new WindowsServiceWrapper();
		ws.startStopService(false);
		ws.startStopService(true);
	}

	/**
	 * @return the profileFilter
	 */
	public String getProfileFilter() {
		return profileFilter;
	}

	/**
	 * Launches a new client process. This is used for re-launching the client after an update has
	 * been detected.
	 */
	public void relaunchProcess() {

		// The base arguments plus one fixed trailing token. The new client is started detached, so
		// this process keeps running after the call.
		String[] tokens = getBaseArgs();
		String[] rc = new String[tokens.length + 1];
		for (int i = 0; i < tokens.length; i++) {
			rc[i] = tokens[i];
		}

		rc[tokens.length] = unnamed.G.L("");

		LoggingFW.log(10000, logSource, unnamed.G.L("") + FileUtil.join(rc, " "));
		ProcessRunner pr = new ProcessRunner();
		pr.startDetached(rc, null);
	}

	/**
	 * Resets the status of all profiles.
	 */
	private void resetProfiles(String filter) {
		try {
			// Every listed profile is set to status (0, 0). A failure ends the pass and is logged,
			// leaving the remaining profiles unchanged.
			List profileList = BackupProfile.listProfiles(false);
			for (Iterator it = profileList.iterator(); it.hasNext();) {
				String profileName = (String) it.next();
				BackupProfile bp = new BackupProfile(profileName);
				bp.setStatus(0, 0);
			}
		} catch (Throwable ee) {
			LoggingFW.log(40000, this, unnamed.G.L("") + ee.getMessage());
		}
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Returns the basic arguments which are always used to launch an instance of the Client.
	 * 
	 * @return set of command line arguments
	 */
	private String[] getBaseArgs() {

		// Source order sets precedence. A command line configured in the settings wins; it is
		// split on spaces, with double quotes grouping words. Otherwise categories two and four
		// use the default arguments, category one looks for a local path, and anything else falls
		// back to getLaunchArgs.
		if (ClientSettings2.getInstance().findServerUrl() != null) {
			return new CommandLine(ClientSettings2.getInstance().findServerUrl(), " ", '"', false).tokens();

		} else if (OsDetector.isCategoryTwo() || OsDetector.isCategoryFour()) {
			return this.getDefaultArgs();

		} else if (OsDetector.isCategoryOne()) {
			return getLocalPathArgs();
		}
		return this.getLaunchArgs();
	}

	/**
	 * Performs various start up checks on the client. These are mostly operating system specific
	 * lookups followed by appropriate corrective action.
	 */
	public void performStartupChecks() {

		// Each check is a separate if, so a platform that matches several categories gets each
		// matching action, in this order.
		if (OsDetector.isCategoryZero()) {
			restartService();
		}

		if (OsDetector.isCategoryOne()) {
			handleServiceStatus();
		}

		if (OsDetector.isCategoryTwo() || OsDetector.isCategoryFour()) {
			runDiagnostics();
		}
	}

	/**
	 * Runs the service stop and start scripts and prints their output.
	 */
	private void runDiagnostics() {

		ServiceScripts scripts = new ServiceScripts();
		String[] cmd = scripts.getStopScript();
		String[] cmd2 = scripts.getStartScript();
		// Both scripts must be available; if either is missing, neither is run.
		if (cmd == null || cmd2 == null) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return;
		}
		StringBuffer op = new StringBuffer();
		StringBuffer err = new StringBuffer();
		System.out.println(unnamed.G.L("") + FileUtil.join(cmd, " "));
		System.out.println(unnamed.G.L("") + FileUtil.join(cmd, " "));

		ProcessRunner pr = new ProcessRunner();
		// The stop script runs first and the start script second, both writing into the same
		// output and error buffers. The text appended between the two runs separates their outputs
		// in the printed result.
		int val = pr.captureOutput(cmd, op, err);
		System.out.println(unnamed.G.L("") + val);

		op.append(unnamed.G.L(""));

		val = pr.captureOutput(cmd2, op, err);
		System.out.println(unnamed.G.L("") + val);

		System.out.println(unnamed.G.L("") + op.toString());
		System.out.println(unnamed.G.L("") + err.toString());
	}

	private String[] getLocalPathArgs() {

		// Uses a file under the directory named by a system property when that file exists, and
		// the default arguments otherwise.
		File file = new File(System.getProperty("", ""), "");
		if (file.exists()) {
			return new String[] { file.getAbsolutePath() };
		}
		return getDefaultArgs();
	}

	/**
	 * Downloads the latest version from the server in a background thread.
	 *
	 */
	private void scheduleCacheUpdate(final String fileName) {

		// Skips when the last completed download finished under ten minutes ago. Example: a
		// download that ends at time T blocks a call at T plus 5 minutes, but a call at T plus 11
		// minutes starts a new thread. lastRunTime is written only after the download returns, so
		// a download still in progress does not hold back further calls.
		if (System.currentTimeMillis() - lastRunTime < 600000) {
			return; /* Do not run too often */
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				downloadAndApplyUpdate(fileName);
				lastRunTime = System.currentTimeMillis();
			}
		};
		new Thread(r).start();
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * @param profileFilter
	 *            the profileFilter to set
	 */
	public void setProfileFilter(String profileFilter) {
		this.profileFilter = profileFilter;
	}

	private void runPendingTasks() {
		// 1. Get all profile names

		List profileList = BackupProfile.listProfiles(false);

		for (int i = 0; i < profileList.size(); i++) {
			BackupProfile bp = new BackupProfile((String) profileList.get(i));

			/*
			 * Reserved status values are skipped; any other negative value marks a profile that
			 * should be run now
			 */
			long lastRun = bp.getLastRun(0L);
			// The four excluded values are Long.MIN_VALUE plus 100 to 103. Any other negative
			// last-run value marks a profile to run now, but only when checkLock(false) succeeds.
			// Example: -1 runs the profile, while a positive time or Long.MIN_VALUE plus 101 skips
			// it. Stale state is cleared before the launch.
			if (lastRun != -9223372036854775707L && lastRun != -9223372036854775706L
					&& lastRun != -9223372036854775705L && lastRun != -9223372036854775708L
					&& lastRun < 0 && bp.checkLock(false)) {
				bp.clearStale();
				LoggingFW.log(20000, this, unnamed.G.L("") + bp.getProfileName());
				runCommand(bp.getProfileName());
			}
		} // For ends here
	}

	private void startSyncThread() {

		// No sync is started when the priority equals the default sync mode.
		if (ClientSettings2.getInstance().getPriority() == ClientSettings2.defaultSyncMode) {
			return;
		}

		if (syncing) {
			LoggingFW.log(10000, logSource, unnamed.G.L(""));
			return;
		}

		Runnable r = new Runnable() {

			@Override
			public void run() {
				// The flag is set inside the new thread and cleared in finally, so it resets even
				// when syncWithServer throws; the throwable itself is discarded.
				syncing = true;
				try {
					syncWithServer();
				} catch (Throwable t) {
				} finally {
					syncing = false;
				}
			}
		};
		new Thread(r).start();
	}

	/**
	 * Downloads report data from the server as indicated in the URL
	 *
	 * @param src
	 *            URL to fetch the data from
	 */
	private void startDownloadTask(final String src) {

		// Only one report download runs at a time; a request that arrives while updating is set is
		// logged and dropped.
		if (updating) {
			LoggingFW.log(30000, this, unnamed.G.L(""));
			return;
		}

		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					LoggingFW.log(20000, this, unnamed.G.L("") + src);
					updating = true;
					// ReportGenerator fetches from the given source. Errors are logged, and the
					// flag is cleared in finally.
					new ReportGenerator(src).generate();
					LoggingFW.log(20000, this, unnamed.G.L("") + src);
				} catch (Throwable t) {
					LoggingFW.log(40000, this, unnamed.G.L("") + t.getMessage());
				} finally {
					updating = false;
				}
			}
		};
		new Thread(r).start();
	}

	private void handleFileContent(PingData pd) {

		// The payload is a profile name. The reply is that profile's content decoded from Base64,
		// or empty when the profile does not exist.
		String profileName = pd.getPayload();
		BackupProfile bp = new BackupProfile(profileName);
		if (!bp.exists()) {
			pd.setExtraData("");
			LoggingFW.log(40000, logSource, unnamed.G.L("") + profileName + unnamed.G.L(""));
		} else {
			String content = bp.getContent();
			pd.setExtraData(PingData.decodeBase64(content));
		}
	}

	private void updateProfileField(String cmdLine) {

		CommandLine tokes = new CommandLine(cmdLine, "");

		// Fewer than four tokens is treated as malformed, and the command is ignored.
		if (tokes.countTokens() < 4) {
			LoggingFW.log(10000, this, unnamed.G.L(""));
			return;
		}

		try {

			// Token layout: 0 must parse as an int, or the catch logs and nothing changes. Token 1
			// is compared with a fixed literal to set matchOwner, 2 is the owner, 3 the new field
			// value and 4 a path filter.
			Integer.parseInt(tokes.token(0));

			boolean matchOwner = tokes.token(1).equals("");
			String owner = tokes.token(2);
			String fieldValue = tokes.token(3);
			String filter = tokes.token(4);

			List profileList = BackupProfile.listProfiles(false);

			for (int i = 0; i < profileList.size(); i++) {
				BackupProfile bp = new BackupProfile((String) profileList.get(i));

				// A profile is updated when its owner matches ignoring case and either matchOwner
				// is set or its lower-cased path contains the filter. Each match is saved
				// separately.
				if ((matchOwner || bp.getPath().toLowerCase().indexOf(filter) != -1)
						&& bp.getOwner().equalsIgnoreCase(owner)) {
					bp.setField(fieldValue);
					bp.save(false);
				}
			} // For loop ends here
		} catch (Throwable ee) {
			LoggingFW.log(40000, this, unnamed.G.L("") + ee.getMessage());
		}
	}

	/**
	 * Renames the matching files in the data directory by dropping their suffix, replacing an
	 * existing file of that name.
	 */
	private void renameStaleFiles() {
		FileFilterRules ffr = new FileFilterRules();
		ffr.addInclude("");

		AppPaths appPaths = AppPaths.getInstance();
		File srcDir = new File(appPaths.getDataDir());
		// Only data-directory files that match the include rule are considered; a null listing, as
		// for a missing directory, ends the pass.
		File fres[] = srcDir.listFiles(ffr);
		if (fres == null) {
			return;
		}

		for (int i = 0; i < fres.length; i++) {
			// The destination is the source path with its trailing suffix removed.
			String destName = fres[i].getAbsolutePath().substring(0,
					fres[i].getAbsolutePath().length() - "".length());
			File ef = new File(destName);

			boolean status = false;

			// An existing destination is deleted first so the rename can replace it. If that
			// delete fails, no rename is tried, status stays false and both failures are logged
			// for that file.
			if (!ef.exists()) {
				status = fres[i].renameTo(ef);
			} else {
				if (ef.delete()) {
					status = fres[i].renameTo(ef);
				} else {
					LoggingFW.log(40000, this,
							unnamed.G.L("") + fres[i] + unnamed.G.L(""));
				}
			}

			if (!status) {
				LoggingFW.log(40000, this,
						unnamed.G.L("") + fres[i] + unnamed.G.L("") + ef);
			} else {
				LoggingFW.log(10000, logSource, unnamed.G.L("") + destName);
			}
		} // For loop ends here
	}

	/**
	 * Removes the profiles whose path contains the current profile filter.
	 */
	private void removeMatchingProfiles() {

		try {

			List profileList = BackupProfile.listProfiles(false);

			for (int i = 0; i < profileList.size(); i++) {
				BackupProfile bp = new BackupProfile((String) profileList.get(i));
				// Each profile whose lower-cased path contains profileFilter is removed.
				if (bp.getPath().toLowerCase().indexOf(profileFilter) >= 0) {
					LoggingFW.log(20000, this,
							unnamed.G.L("") + bp.getProfileName() + unnamed.G.L(""));
					BackupProfile.removeProfile(bp.getProfileName());
				}
			}
			// Clearing the filter makes the next syncWithServer resolve it again; if a removal
			// throws, the filter keeps its old value.
			profileFilter = null;
		} catch (Throwable ee) {
			LoggingFW.log(40000, this, unnamed.G.L("") + ee.getMessage());
		}
	}

	private void handleListProfiles(PingData pd) {

		List profileList = BackupProfile.listProfiles(false);

		// The profile names are joined into a single reply string.
		String profileNames = FileUtil.joinLines(profileList, "");
		pd.setExtraData(profileNames);
	}

	private void runProfileCommand(String cmdLine) {

		if (cmdLine == null || cmdLine.isEmpty()) {
			LoggingFW.log(40000, this, unnamed.G.L(""));
			return;
		}
		CommandLine tokes = new CommandLine(cmdLine, "");
		// Token 1 is the owner, 2 the profile name, 3 a folder name within the profile and 4 a
		// path resolved inside that folder; token 0 is not read. The command is refused unless the
		// profile exists, its owner matches ignoring case and the profile has the named folder.
		if (tokes.countTokens() < 4) {
			LoggingFW.log(40000, this, unnamed.G.L("") + cmdLine);
			return;
		}

		String owner = tokes.token(1);
		String profileName = tokes.token(2);
		String repoName = tokes.token(3);
		String paths = tokes.token(4);

		BackupProfile bp = new BackupProfile(profileName);
		if (!bp.exists()) {
			LoggingFW.log(40000, this,
					unnamed.G.L("") + profileName + unnamed.G.L(""));
			return;
		}

		if (!bp.getOwner().equalsIgnoreCase(owner)) {
			LoggingFW.log(40000, this,
					unnamed.G.L("") + profileName + unnamed.G.L("") + owner);
			return;
		}

		BackupFolder bf = bp.getBackupFolder(repoName);
		if (bf == null) {
			LoggingFW.log(40000, this,
					unnamed.G.L("") + repoName + unnamed.G.L("") + profileName);
			return;
		}

		String local = bf.getRootPath();
		String remote = bf.resolveFile(paths).getAbsolutePath();

		// The launch arguments are the usual profile arguments plus two marker-value pairs: the
		// folder's root path and the absolute path of the resolved file.
		String[] args = buildArgsWith(profileName);

		List rargs = new ArrayList();
		rargs.addAll(Arrays.asList(args));
		rargs.add(unnamed.G.L(""));
		rargs.add(local);
		rargs.add(unnamed.G.L(""));
		rargs.add(remote);
		String[] nargs = (String[]) rargs.toArray(new String[0]);

		LoggingFW.log(20000, logSource, unnamed.G.L("") + FileUtil.join(nargs, " "));
		ProcessRunner pr = new ProcessRunner();
		pr.startDetached(nargs, null);
	}

	final void runPeriodicTasks() {
		// Settings are reset at the start of every run, before any of them are read.
		ClientSettings2.getInstance().resetInstance();
		// When an update was applied, a replacement process has already been started, so the rest
		// of this run is skipped.
		if (tryApplyUpdate()) {
			return; /*
					 * Client was updated and relaunched; do not do anything else
					 */
		}

		// Order per run: command files and pending profiles, then the update download check, then
		// the server sync on its own thread.
		runPendingWork();
		scheduleCacheUpdate(ClientUpdate.updateFileName);

		startSyncThread();
	}

	/**
	 * This is occasionally run to handle cleanup operations, pending operations and to sync with
	 * the server
	 */
	public void startPeriodicTimer() {

		// The interval is read once when the timer starts, so a later settings change does not
		// alter a timer that is already running.
		final int val = ClientSettings2.getInstance().getSyncInterval();
		if (val != 1) {
			LoggingFW.log(20000, this, unnamed.G.L("") + val + unnamed.G.L(""));
		}

		Runnable r = new Runnable() {
			private final int intervalMinutes = val;

			@Override
			public void run() {
				while (true) {
					try {
						// The wait is counted in minutes: an interval of 5 sleeps 300000 ms. The
						// sleep comes before the first run, so nothing runs until one interval has
						// passed.
						Thread.sleep(60000L * intervalMinutes);
					} catch (InterruptedException e) {
						// No worries
					}
					if (stopped) {
						return;
					}
					LoggingFW.log(10000, ServiceCommandHandler.logSource, unnamed.G.L(""));
					try {

						runPeriodicTasks();
						// A run that throws is logged and not counted.
						runCount++;
					} catch (Throwable t) {
						LoggingFW.log(40000, this, t.getMessage());
					}
				}
			}
		};
		// Each call starts another independent timer thread.
		new Thread(r).start();
	}

	private void importProfile(String data) {
		try {
			// The payload is Base64 text, decoded as UTF-8 and loaded into a new profile. Only an
			// existing profile with the same name is updated, by copying the loaded values and
			// saving; an unknown name is logged and ignored.
			char[] cbuf = data.toCharArray();
			byte[] buf = Base64Codec.decode(cbuf);
			data = new String(buf, StandardCharsets.UTF_8);

			BackupProfile bp = new BackupProfile(null);
			if (!bp.load(data)) {
				LoggingFW.log(40000, this, unnamed.G.L("") + data);
				return;
			}
			if (!BackupProfile.profileExists(bp.getProfileName())) {
				LoggingFW.log(40000, this,
						unnamed.G.L("") + bp.getProfileName());
				return;
			}
			BackupProfile existing = new BackupProfile(bp.getProfileName());
			existing.copyFrom(bp);
			existing.save(false);
			LoggingFW.log(20000, this, unnamed.G.L(""));
		} catch (Exception excep) {
			LoggingFW.log(40000, this,
					unnamed.G.L("") + excep.getClass().getName() + unnamed.G.L("") + excep.getMessage());
		}
	}

	private void renameProfile(String cmdLine) {
		CommandLine tokes = new CommandLine(cmdLine, "");

		// Tokens: 0 must parse as an int, 1 is the new path and 2 the old path. Fewer than three
		// tokens is logged and ignored.
		if (tokes.countTokens() < 3) {
			LoggingFW.log(10000, this,
					unnamed.G.L(""));
			return;
		}

		try {
			Integer.parseInt(tokes.token(0));

			String newPath = tokes.token(1);
			String oldPath = tokes.token(2);

			List profileList = BackupProfile.listProfiles(false);

			for (int i = 0; i < profileList.size(); i++) {
				BackupProfile bp = new BackupProfile((String) profileList.get(i));
				// Profiles whose lower-cased path already contains the new path are skipped.
				// Profiles whose path equals the old path, ignoring case, are moved to the new
				// path and saved. Example: with old path D:\Docs and new path d:\work, a profile
				// on d:\docs is rewritten.
				if (bp.getPath().toLowerCase().indexOf(newPath) >= 0) {
					continue;
				}

				if (bp.getPath().equalsIgnoreCase(oldPath)) {
					bp.setPathValue(newPath);
					bp.save(false);
				}
			} // For loop ends here
			// The new path becomes the profile filter for later syncs and launches.
			profileFilter = newPath;
		} catch (Throwable ee) {
			LoggingFW.log(40000, this, unnamed.G.L("") + ee.getMessage());
		}
	}

	protected void runPendingWork() {
		try {
			// Command files run before pending profiles. A throwable in either ends the whole step
			// and is logged, so pending profiles are skipped when the command-file pass fails.
			runPendingCommandFiles();
			runPendingTasks();
		} catch (Throwable t) {
			LoggingFW.log(40000, logSource, unnamed.G.L("") + t.getMessage());
		}
	}

	public static ServiceCommandHandler getInstance() {
		// Creates the handler on the first call; later calls return the same object.
		if (instance == null) {
			instance = new ServiceCommandHandler();
		}
		return instance;
	}

	/**
	 * Private, so instances come only from getInstance; startTime records when the handler was
	 * created.
	 */
	private ServiceCommandHandler() {
		this.startTime = System.currentTimeMillis();
		this.stopped = false;
		this.runCount = 0L;
		this.profileFilter = null;
		this.sequence = 0L;
		this.syncing = false;
		this.updating = false;
	}

	/**
	 * Extracts the Profile names from the name of the command file in the client
	 */
	String getProfileNameFromFile(File file) {

		String suffix = unnamed.G.L("");
		String suffix2 = unnamed.G.L("");

		String fn = file.getName();
		// The name is lower-cased only for the suffix test; the suffix length is then cut from the
		// original name, so the returned profile name keeps its case. A name with neither suffix
		// gives null.
		if (fn.toLowerCase().endsWith(suffix)) {
			return FileUtil.dropLast(fn, suffix.length());
		} else if (fn.toLowerCase().endsWith(suffix2)) {
			return FileUtil.dropLast(fn, suffix2.length());
		}
		return null;
	}

	private void importProfileLine(PingData pd) {
		String line = pd.getPayload();

		// The payload is a profile name, a vertical bar, then Base64 profile text, split at the
		// first bar. Without a bar, indexOf returns -1, substring throws and the catch puts the
		// message into the reply.
		int dd = line.indexOf('|');
		try {

			String profName = line.substring(0, dd);
			String content = line.substring(dd + 1);

			// The reply message depends on whether the profile already existed, and is chosen
			// before saving. Unlike importProfile, this path also creates a missing profile.
			String msg = BackupProfile.profileExists(profName) ? ""
					: unnamed.G.L("");

			LoggingFW.log(20000, this, unnamed.G.L("") + profName);

			BackupProfile bp = new BackupProfile(null);
			bp.load(PingData.decodeBase64Utf8(content));
			// The name from the payload replaces any name in the loaded text before saving.
			bp.setName(profName);
			bp.save(false);

			pd.setExtraData(msg);

		} catch (Throwable t) {
			pd.setExtraData(unnamed.G.L("") + t.getMessage());
		}
	}

	final void runFileCleanup() {
		try {
			// A throwable from the rename pass is logged here instead of escaping to the monitor
			// thread.
			renameStaleFiles();
		} catch (Throwable t) {
			LoggingFW.log(40000, this, unnamed.G.L("") + t.getMessage());
		}
	}

	private void runPendingCommandFiles() {
		FileFilterRules ffr = new FileFilterRules();
		ffr.addInclude(unnamed.G.L(""));

		AppPaths appPaths = AppPaths.getInstance();
		File srcDir = new File(appPaths.getDataDir());
		File fres[] = srcDir.listFiles(ffr);
		if (fres == null) {
			return;
		}

		// Each matching command file names a profile to run; files whose name yields no profile
		// name are left in place.
		for (int i = 0; i < fres.length; i++) {
			File file = fres[i];
			String profileName = getProfileNameFromFile(file);
			if (profileName != null && profileName.length() > 0) {
				LoggingFW.log(20000, this, unnamed.G.L("") + profileName);
				this.runCommand(profileName);
				// The file is deleted after the launch so the profile is not started again on the
				// next pass.
				file.delete(); // ignore return from delete()
			}
		}
	}

	public void clearTemporaryFiles() {
		try {

			// Deletes each file matching the include rule in a directory under the data directory.
			// Failed deletes are ignored, and exceptions are logged.
			FileFilterRules ffr = new FileFilterRules(true);
			ffr.addInclude(unnamed.G.L(""));
			File dir = new File(AppPaths.getInstance().getDataDir() + unnamed.G.L(""));
			File[] files = dir.listFiles(ffr);
			for (int i = 0; i < files.length; i++) {
				LoggingFW.log(10000, logSource, unnamed.G.L("") + files[i]);
				files[i].delete(); // Ignore the status
			}
		} catch (Exception ee) {
			LoggingFW.log(40000, this, unnamed.G.L("") + ee.getMessage());
		}
	}

	private int dispatchCommand(PingData pd) {

		LoggingFW.log(10000, logSource,
				unnamed.G.L("") + pd.getProtocolVersion() + unnamed.G.L("") + pd.getPayload());
		// Versions 2 to 10 start processes or threads or change profiles, and return -1; version 1
		// and unknown versions return -1 with no action. Versions from 100000 up write a reply
		// into extra data and return 1, which makes syncWithServer post again. Actions with a null
		// payload are logged and skipped.
		if (pd.getProtocolVersion() == 1) {
			return -1;
		} else if (pd.getProtocolVersion() == 2) {
			if (pd.getPayload() != null) {
				LoggingFW.log(20000, this, unnamed.G.L("") + pd.getPayload());
				runCommand(pd.getPayload().trim());
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return -1;
		}
		/*
		 * Run a Syncrify profile
		 */
		else if (pd.getProtocolVersion() == 3) {
			if (pd.getPayload() != null) {
				LoggingFW.log(20000, this, unnamed.G.L("") + pd.getPayload());
				runCommandForProfile(pd.getPayload().trim());
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return -1;
		}
		/*
		 * Download a report from a server
		 */
		else if (pd.getProtocolVersion() == 8) {
			if (pd.getPayload() != null) {
				LoggingFW.log(20000, this, unnamed.G.L("") + pd.getPayload());
				startDownloadTask(pd.getPayload().trim());
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return -1;
		} else if (pd.getProtocolVersion() == 7) {
			if (pd.getPayload() != null) {
				LoggingFW.log(20000, this, unnamed.G.L(""));
				removeMatchingProfiles();
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return -1;
		} else if (pd.getProtocolVersion() == 4) {
			if (pd.getPayload() != null) {
				LoggingFW.log(10000, logSource, unnamed.G.L(""));
				resetProfiles(pd.getPayload().trim());
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return -1;
		} else if (pd.getProtocolVersion() == 10) {
			if (pd.getPayload() != null) {
				LoggingFW.log(10000, logSource, unnamed.G.L(""));
				importProfile(pd.getPayload().trim());
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return -1;
		} else if (pd.getProtocolVersion() == 5) {
			if (pd.getPayload() != null) {
				LoggingFW.log(10000, logSource, unnamed.G.L(""));
				updateProfileField(pd.getPayload().trim());
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return -1;
		} else if (pd.getProtocolVersion() == 6) {
			if (pd.getPayload() != null) {
				LoggingFW.log(10000, logSource, unnamed.G.L(""));
				renameProfile(pd.getPayload().trim());
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return -1;
		} else if (pd.getProtocolVersion() == 9) {
			if (pd.getPayload() != null) {
				LoggingFW.log(10000, logSource, unnamed.G.L(""));
				runProfileCommand(pd.getPayload().trim());
			} else {
				LoggingFW.log(40000, this, unnamed.G.L(""));
			}
			return -1;
		} else if (pd.getProtocolVersion() == 100000) {
			pd.setExtraData("");
			LoggingFW.log(10000, logSource, unnamed.G.L(""));
			return 1;
		} else if (pd.getProtocolVersion() == 100002) {
			// The reply includes the local host name.
			pd.setExtraData(unnamed.G.L("") + NetworkUtils.getHostName2());
			LoggingFW.log(10000, logSource, unnamed.G.L(""));
			return 1;
		} else if (pd.getProtocolVersion() == 100001) {
			handleFileContent(pd);
			return 1;
		} else if (pd.getProtocolVersion() == 100006) {
			handleListProfiles(pd);
			return 1;
		} else if (pd.getProtocolVersion() == 100007) {
			importProfileLine(pd);
			return 1;
		} else if (pd.getProtocolVersion() == 100003
				|| pd.getProtocolVersion() == 100005
				|| pd.getProtocolVersion() == 100004) {
			listEntries(pd);
			return 1;
		}
		return -1;
	}

	private void runCommandForProfile(String profileName) {

		String[] tokens = getBaseArgs();
		// The base arguments, then a marker, the profile name and the current profileFilter as the
		// last element. Example: four base tokens give a seven-element array with the filter at
		// index 6.
		String[] rc = new String[tokens.length + 3];
		for (int i = 0; i < tokens.length; i++) { // Can use arraycopy function, instead
			rc[i] = tokens[i];
		}
		rc[tokens.length] = unnamed.G.L("");
		rc[tokens.length + 1] = profileName;

		// At this point we may have to indicate custom filter as the latter token
		rc[tokens.length + 2] = this.profileFilter;

		LoggingFW.log(20000, logSource, unnamed.G.L("") + FileUtil.join(rc, " "));
		ProcessRunner pr = new ProcessRunner();
		pr.startDetached(rc, null);
	}

	/**
	 * Returns a set of default arguments based on the deployment location.
	 * 
	 * @return set of command line arguments
	 */
	private String[] getDefaultArgs() {

		File f1 = new File("");
		File f2 = new File(unnamed.G.L(""));

		File namedFile = AppPaths.getInstance().getNamedFile();
		String fileName = "";
		// Later checks overwrite earlier ones, so the named file wins over f1, which wins over f2;
		// when none exist, the file name keeps its initial literal. The result always has four
		// elements: the install directory, two fixed tokens and the chosen file name.
		if (f2.exists()) {
			fileName = unnamed.G.L("");
		}

		if (f1.exists()) {
			fileName = "";
		}

		if (namedFile.exists()) {
			fileName = namedFile.getAbsolutePath();
		}

		return new String[] { AppPaths.getInstance().getInstallDir(), unnamed.G.L(""), unnamed.G.L(""),
				fileName };
	}

	/**
	 * Downloads the latest client version from the server if it is newer than the running build.
	 * The download is checked against the hash provided by the server and then renamed to the given
	 * file name in the data directory.
	 *
	 * @param fileName
	 *            name of the file to place the download in
	 */

	public static void downloadAndApplyUpdate(String fileName) {

		// Without a server URL, nothing is downloaded.
		String serverUrl = BackupProfile.findServerUrl();
		if (serverUrl == null || serverUrl.trim().length() == 0) {
			return;
		}

		int buildNumber;
		ProfileFetcher pf = new ProfileFetcher();
		// Builds below 655 get no update. Beta builds from 936 up have 1000 added before the
		// comparison with the local build. Example: a server build of 950 flagged beta becomes
		// 1950 and is downloaded if the local build is lower, while a non-beta 950 against a local
		// 950 returns without downloading.
		if ((buildNumber = pf.parseBuild(serverUrl)) < 655) {
			LoggingFW.log(10000, logSource, unnamed.G.L(""));
			return;
		}

		if (buildNumber >= 936 && pf.isBetaBuild(serverUrl)) {
			buildNumber += 1000;
			LoggingFW.log(20000, logSource, unnamed.G.L(""));
		}

		if (buildNumber <= VersionManager.getInstance().getBuildNumber()) {
			return;
		}

		String url = serverUrl + unnamed.G.L("");
		String hashUrl = serverUrl + unnamed.G.L("");
		ProxyAwareHttpConnector downloader = new ProxyAwareHttpConnector();
		File dir = AppPaths.getInstance().getDataDirFile();
		File tmp = new File(dir, unnamed.G.L(""));
		File full = new File(dir, fileName);
		// The versioned name is the download path with the build number appended, which ties a
		// kept download to that build.
		File temp = new File(tmp.getAbsolutePath() + unnamed.G.L("") + buildNumber);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		try {

			// A previous download that could not be renamed is renamed now
			if (temp.exists()) {
				// A verified download of this same build left under the versioned name is moved
				// into place, and no new download is made, whether or not the rename works.
				if (temp.renameTo(full)) {
					LoggingFW.log(20000, logSource,
							unnamed.G.L("") + temp.getName() + unnamed.G.L("") + fileName);
				} else {
					LoggingFW.log(40000, logSource,
							unnamed.G.L("") + temp.getAbsolutePath() + unnamed.G.L("") + full.getAbsolutePath());
				}
				return;
			}

			// The expected hash is fetched before the download. A null hash or a mismatch deletes
			// the download and returns without touching the target file.
			String expectHash = downloader.fetchText(hashUrl, 30000);
			if (!downloader.download(tmp, url)) {
				LoggingFW.log(40000, logSource, unnamed.G.L("") + url);
				return;
			}

			// Confirm the file hash
			String actualFileHash = HashUtil.hashFileWithLog(tmp).trim();
			if (expectHash == null || !expectHash.trim().equalsIgnoreCase(actualFileHash)) {
				LoggingFW.log(30000, logSource,
						unnamed.G.L("") + expectHash + unnamed.G.L("") + actualFileHash);
				tmp.delete(); // Ignoring delete status
				return;
			}

			// When the target cannot be replaced, the verified file is kept under the versioned
			// name, where the earlier branch picks it up on a later run.
			if (tmp.renameTo(full)) {
				LoggingFW.log(20000, logSource, unnamed.G.L(""));

			} else { // Keep the verified download under a versioned name

				if (tmp.renameTo(temp)) {
					LoggingFW.log(40000, logSource,
							unnamed.G.L("") + tmp.getName() + unnamed.G.L("") + full.getName()
									+ unnamed.G.L("") + temp.getName());
				} else {
					LoggingFW.log(40000, logSource,
							unnamed.G.L("") + tmp.getAbsolutePath() + unnamed.G.L("") + full.getAbsolutePath());
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, logSource, unnamed.G.L("") + url + unnamed.G.L("") + t.getMessage());
		}
	}
}
