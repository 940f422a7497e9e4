/*
 * Holds one shared record of the current version (major, minor, build) and of the newest build
 * seen remotely, and drives the update download. checkForNewVersion reads a build number from a
 * URL, records it when it is higher and notifies the optional listener. downloadNewVersion writes
 * the step-one file into the patches directory, then runs an Ant build from that directory on a
 * background thread and reports the outcome through DownloadProgressManager. setBuildNumber must
 * be called first, since checkForNewVersion rejects the initial -1.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.AntBuildRunner;
import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.installer.LifecycleListener2;

import java.io.File;

import unnamed.StringDecoder;

/**
 * Keeps track of the current and the newest available build and downloads
 * new versions.
 */
public class VersionManager {
	/**
	 * Starts at -2 from the constructor and changes only through setNewBuildNumber or a higher
	 * remote build found by checkForNewVersion.
	 */
	private int newBuildNumber;
	private static VersionManager instance = null;
	private String majorVersion;
	private String minorVersion;
	/**
	 * -1 marks an unknown current build; checkForNewVersion refuses to run while the field holds
	 * that value.
	 */
	private int buildNumber = -1;
	public static final String STEPONE_FILE = "";
	public static final String STEPTWO_FILE = "";
	private LifecycleListener2 listener;

	public void setMajorVersion(final String majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(final String minorVersion) {
		this.minorVersion = minorVersion;
	}

	public File getPatchesDir() throws VelroniaException {
		File f;
		File patchesDir;
		// An empty data folder makes the directory relative to the working directory. mkdir
		// creates only the last level, so a missing parent directory makes this method throw.
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			f = new File(StringDecoder.d(""));
			patchesDir = f;
		} else {
			f = new File(StaticConfig.getInstance().getDataFolder(), StringDecoder.d(""));
			patchesDir = f;
		}
		if (!f.exists()) {
			if (!patchesDir.mkdir()) {
				throw new VelroniaException(StringDecoder.d(""));
			}
		}
		return patchesDir;
	}

	public int getNewBuildNumber() {
		return newBuildNumber;
	}

	public String getFullVersion() {
		// Joins the three parts with fixed separators; before setBuildNumber is called the build
		// part shows -1.
		return majorVersion + StringDecoder.d("") + minorVersion + StringDecoder.d("") + buildNumber;
	}

	public void setListener(final LifecycleListener2 listener) {
		this.listener = listener;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public static VersionManager getInstance() {
		if (VersionManager.instance == null) {
			VersionManager.instance = new VersionManager();
		}
		return VersionManager.instance;
	}

	public File downloadStep1Xml(File patchesDir) throws VelroniaException {
		final File f = new File(patchesDir, STEPONE_FILE);
		FileUtils.writeFile(f, FileUtils.readUrl(StaticConfig.getInstance().getPatchOneUrl()));
		// The listener's onStop is called only after the file write returns.
		if (listener != null) {
			listener.onStop();
		}
		return f;
	}

	public boolean isNewBuildAvailable() {
		// Requires a positive new build above the current one. For example, new 12 over current 11
		// is true, while the initial -2 is never reported as available.
		if (newBuildNumber > 0 && newBuildNumber > buildNumber) {
			return true;
		}
		return false;
	}

	public void setNewBuildNumber(final int newBuildNumber) {
		this.newBuildNumber = newBuildNumber;
	}

	public File downloadStep2Xml() throws VelroniaException {
		File f;
		// Picks the parent folder from the data folder setting as getPatchesDir does, but neither
		// creates it nor checks that it exists.
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			f = new File(StringDecoder.d(""));
		} else {
			f = new File(StaticConfig.getInstance().getDataFolder(), StringDecoder.d(""));
		}
		final File f1 = new File(f, STEPTWO_FILE);
		FileUtils.writeFile(f1, FileUtils.readUrl(StaticConfig.getInstance().getPatchTwoUrl()));
		if (listener != null) {
			listener.onFinish();
		}
		return f1;
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	private VersionManager() {
		newBuildNumber = -2;
	}

	public void setBuildNumber(final int buildNumber) {
		this.buildNumber = buildNumber;
	}

	/**
	 * Downloads the step one file and runs the patch build in a background
	 * thread.
	 * 
	 * @throws VelroniaException
	 */
	public boolean downloadNewVersion() throws VelroniaException {
		final File patchesDir = getPatchesDir();
		final File stepOne = downloadStep1Xml(patchesDir);
		// Throws if the step-one file is missing after the download. The method returns true as
		// soon as the thread starts, not when the build ends.
		if (!stepOne.exists()) {
			throw new VelroniaException(StringDecoder.d(""));
		}

		LoggingFW.log(20000, this, StringDecoder.d(""));

		// Now kick off the Ant build
		DownloadProgressManager.getInstance().resetCounters();
		final Runnable runnable = new Runnable() {
			public void run() {
				final AntBuildRunner pAntBuildRunner = new AntBuildRunner();
				try {
					LoggingFW.log(20000, this, StringDecoder.d(""));
					pAntBuildRunner.runBuild(new File(patchesDir, "").getAbsolutePath(),
							null, null);
					// onStart fires only after runBuild returns normally. An exception instead
					// records its message and raises the error count, and the job is then not
					// marked finished.
					if (listener != null) {
						listener.onStart();
					}
					DownloadProgressManager.getInstance().markTheJobFinished();
				} catch (final Exception e) {
					DownloadProgressManager.getInstance().setLastErrorMessage(e.getMessage());
					DownloadProgressManager.getInstance().incrementErrorCount();
					LoggingFW.log(40000, this, StringDecoder.d("") + e.getMessage(), e);
				}
			}
		};
		final Thread t = new Thread(runnable);
		t.start();

		return true;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Reads the newest build number from the version check URL and compares it
	 * with the current build number.
	 * 
	 * @return true if there is a new download available
	 * @throws VelroniaException
	 */
	public boolean checkForNewVersion() throws VelroniaException {

		if (buildNumber == -1) {
			throw new VelroniaException(StringDecoder.d(""));
		}

		final String s = FileUtils.readUrl(StaticConfig.getInstance().getVersionCheckUrl());
		try {
			// The response is trimmed and parsed as an int. For example, remote 15 against current
			// 14 records 15 and calls onProgress(15), while 14 or less calls onReset and leaves
			// newBuildNumber unchanged. Text that is not a number becomes the checked exception,
			// carrying the current build number.
			final int remoteBuildNumber = Integer.parseInt(s.trim());
			final boolean newDownload = (remoteBuildNumber > buildNumber);
			if (newDownload && listener != null) {
				listener.onProgress(remoteBuildNumber);
			}
			if (!newDownload && listener != null) {
				listener.onReset();
			}
			if (newDownload) {
				newBuildNumber = remoteBuildNumber;
			}
			return newDownload;
		} catch (final NumberFormatException e) {
			throw new VelroniaException(StringDecoder.d("") + buildNumber);
		}
	}

	public LifecycleListener2 getListener() {
		return listener;
	}
}
