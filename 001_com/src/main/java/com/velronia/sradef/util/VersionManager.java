/*
 * Tracks the running build number and version strings in one shared instance and drives updates
 * from configured URLs. checkForNewVersion compares a remote build number with the local one.
 * downloadNewVersion fetches the step one file into the patches directory, then runs an Ant script
 * from that directory on a background thread and reports progress through DownloadProgressManager.
 * An optional Controller listener is told about each stage, and setBuildNumber must be called
 * before checkForNewVersion.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.AntRunner;
import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.Controller;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

/**
 * Manages the current and the new version of the software
 */
public class VersionManager {

	private VersionManager () {
		 // -2 means no newer build has been found; isNewBuildAvailable reports true only for
		 // positive values.
		 newBuildNumber = -2;
	}

	/**
	 * -1 means the build number was never set, and checkForNewVersion throws while it holds.
	 */
	private int buildNumber = -1;
	private int newBuildNumber;
	private String majorVersion, minorVersion;

	public static final String STEPONE_FILE = "",
	STEPTWO_FILE = "";

	private static VersionManager instance = null;
	private Controller listener;

	public static VersionManager getInstance (){
		if (null == instance){
			instance = new VersionManager ();	
		}
		return instance;
	}

	public boolean checkForNewVersion ()throws VelroniaException{
		if (buildNumber == -1) throw new VelroniaException (unnamed.I.C(""));
		
		String n = FileUtil.readUrl(StaticConfig.getInstance().getVersionCheckUrl());
		try {
			// The response is trimmed before parsing, so a trailing newline is accepted. With
			// buildNumber 100, a body of "105" makes isNew true, calls listener.setLevel(105) and
			// stores 105; a body of "100" makes it false and calls listener.close().
			int i = Integer.parseInt(n.trim());
			boolean isNew = i > buildNumber;
			if (isNew && listener != null) {
				listener.setLevel(i);
			}
			if (!isNew && listener !=null) {
				listener.close();
			}
			if (isNew) {
				newBuildNumber = i;
			}
			return isNew;
		} catch (NumberFormatException ex) {
			// Text that is not a number ends here, with the local build number added to the
			// message.
			throw new VelroniaException (unnamed.I.C("") + buildNumber);
		}
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(int buildno) {
		this.buildNumber = buildno;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(String majorversion) {
		this.majorVersion = majorversion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(String minorversion) {
		this.minorVersion = minorversion;
	}
	
	public String getFullVersion (){
		return new StringBuilder().append(majorVersion).append(unnamed.I.C("")).append(minorVersion).append(unnamed.I.C("")).append(buildNumber).toString();		
	}

	/**
	 * Downloads the step one xml file into the given directory
	 * @param local_dir
	 * @return the downloaded file
	 * @throws VelroniaException
	 */
	public File downloadStep1Xml (File local_dir) throws VelroniaException {
		// The body read from the patch one URL is written under the STEPONE_FILE name in the given
		// directory, before the listener is refreshed.
		File f = new File (local_dir, STEPONE_FILE);
		FileUtil.writeToFile(f, FileUtil.readUrl(StaticConfig.getInstance().getPatchOneUrl()));			
		
		if (listener != null){
			listener.refresh();
		}
		
		return f;		
	}

	/**
	 * Downloads the second xml
	 * @throws VelroniaException
	 */
	public File downloadStep2Xml () throws VelroniaException {
		
		File data_dir;
		// Uses a path on its own when the data folder setting is empty, and otherwise a child of
		// that folder.
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			data_dir = new File (unnamed.I.C(""));
		} else {
			data_dir = new File (StaticConfig.getInstance().getDataFolder(), unnamed.I.C(""));
		}
			
		File f = new File (data_dir, STEPTWO_FILE);
		FileUtil.writeToFile(f, FileUtil.readUrl(StaticConfig.getInstance().getPatchTwoUrl()));			

		if (listener != null) {
			listener.apply();
		}
		
		return f;	
	}	
	
	public File getPatchesDir () throws VelroniaException {
		
		File dir, patches_dir;
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			dir = new File (unnamed.I.C(""));
			patches_dir = dir;
		} else {
			dir = new File (StaticConfig.getInstance().getDataFolder(), unnamed.I.C(""));
			patches_dir = dir;
		}
		
		// mkdir, unlike mkdirs, needs the parent folder to exist already; a failed creation
		// throws.
		if (dir.exists() == false) {
			if (patches_dir.mkdir() == false){
				throw new VelroniaException (unnamed.I.C(""));	
			}
		}
		return patches_dir;
	}
	
	/**
	 * Downloads the step one xml file and runs the Ant script in a separate thread
	 * @return true once the download has been started
	 * @throws VelroniaException
	 */
	public boolean downloadNewVersion ()throws VelroniaException {
		final File patches_dir = getPatchesDir ();
		File f = downloadStep1Xml (patches_dir);
		if (f.exists() == false){
			throw new VelroniaException (unnamed.I.C(""));				
		}
		
		LoggingFW.log(20000, this, unnamed.I.C(""));	

		// Reset the download progress manager
		DownloadProgressManager.getInstance().resetCounters();

		/**
		 * We will execute ant in a separate thread so that the caller can monitor the download progress
		 */
		Runnable runnable = new Runnable() {
			public void run() {
				AntRunner ant = new AntRunner ();
				try {
					LoggingFW.log(20000, this, unnamed.I.C(""));	
					File f = new File (patches_dir, STEPTWO_FILE);
					// Runs the script saved as STEPTWO_FILE in the same patches directory as the
					// step one file; the listener is reset and the job marked finished only if
					// this returns without an exception.
					ant.execute(f.getAbsolutePath(), null, null);
					if (listener != null) {
						listener.reset();
					}
					DownloadProgressManager.getInstance().markTheJobFinished();
				} catch (Exception ex) {
					// Any exception is stored as the last error and counted, so a caller polling
					// DownloadProgressManager can see the failure; the thread then ends.
					DownloadProgressManager.getInstance().setLastErrorMessage(ex.getMessage());
					DownloadProgressManager.getInstance().incrementErrorCount();
					LoggingFW.log(40000, this, unnamed.I.C("") + ex.getMessage(), ex);
				}
			}
		};
		Thread t = new Thread(runnable);
		t.start();
		// Returns as soon as the thread starts, not when the script finishes.
		return true;
	}

	public void setNewBuildNumber(int newBuildNumber) {
		this.newBuildNumber = newBuildNumber;
	}

	public int getNewBuildNumber() {
		return newBuildNumber;
	}

	public boolean isNewBuildAvailable () {
		// With buildNumber 100, a newBuildNumber of 105 gives true, while the initial -2 gives
		// false.
		if (newBuildNumber > 0 && newBuildNumber > buildNumber){
			return true;
		}
		return false;
	}

	public Controller getListener() {
		return listener;
	}

	public void setListener(Controller listener) {
		this.listener = listener;
	}

}
