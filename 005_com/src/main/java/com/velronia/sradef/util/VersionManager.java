/*
 * Tracks the running version and build number, asks a configured URL for the latest build number,
 * and downloads and runs a patch build file. Callers must set buildNumber before
 * checkForNewVersion, which throws while it is still -1; a newer build is stored in
 * newBuildNumber, which isNewBuildAvailable compares against. downloadNewVersion fetches step1.xml
 * into the patches folder and runs it as an Ant build on a new thread. That thread reports
 * progress and errors through DownloadProgressManager and notifies the optional Lifecycle
 * listener.
 */
package com.velronia.sradef.util;

import com.velronia.commons.ant.AntBuildRunner;
import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.interfaces.Lifecycle;

import java.io.File;

import unnamed.StringDecoder;

public class VersionManager {

	public static final String STEPONE_FILE = "step1.xml";
	public static final String STEPTWO_FILE = "step2.xml";

	private static VersionManager instance = null;
	
	private String majorVersion; 
	private String minorVersion; 
	/**
	 * -1 means not set yet; checkForNewVersion refuses to run while it has this value.
	 */
	private int buildNumber = -1;
	/**
	 * -2 is not positive, so isNewBuildAvailable stays false until a positive number is set.
	 */
	private int newBuildNumber = -2;
	
	private Lifecycle listener;
	
	public void setNewBuildNumber(int newBuildNumber) {
		this.newBuildNumber = newBuildNumber;
	}

	public int getNewBuildNumber() {
		return newBuildNumber;
	}

	private VersionManager() {
	}

	/**
	 * Returns true once the build thread has started, not when the build ends; success or failure
	 * is reported only through DownloadProgressManager. The counters are reset before the thread
	 * starts, so counts from an earlier download do not carry over.
	 */
	public boolean downloadNewVersion() throws VelroniaException {
		final File patchesDir = getPatchesDir();
		// Download step1.xml build file 
		File stepOneFile = downloadStep1Xml( patchesDir );
		if( ! stepOneFile.exists() ) {
			throw new VelroniaException( StringDecoder.xorDecode("") );
		}
		LoggingFW.log( 20000, this, StringDecoder.xorDecode("") );
		DownloadProgressManager.getInstance().resetCounters();
		Runnable runnable = new Runnable() {

			public void run() {
				AntBuildRunner runner = new AntBuildRunner();
				try {
					// Run it, only after it is downloaded 
					LoggingFW.log( 20000, this, StringDecoder.xorDecode("") );
					// Builds the same path as the file written by downloadStep1Xml. A successful
					// build calls listener.reset and then marks the job finished.
					runner.runBuild( new File( patchesDir, "step1.xml" ).getAbsolutePath(), null, null );
					if( listener != null ) listener.reset();
			    	DownloadProgressManager.getInstance().markTheJobFinished();
				} catch (Exception e) {
			    	DownloadProgressManager.getInstance().setLastErrorMessage( e.getMessage() );
			    	DownloadProgressManager.getInstance().incrementErrorCount();
					LoggingFW.log( 40000, this, StringDecoder.xorDecode("") + e.getMessage(), e );
				}
			}
		};
		new Thread( runnable ).start();
		return true;
	}
	
	public String getMajorVersion() {
		return majorVersion;
	}

	/**
	 * For example, with buildNumber 41, a newBuildNumber of 42 gives true, while 41 or -2 gives
	 * false.
	 */
	public boolean isNewBuildAvailable() {
		if( newBuildNumber > 0 ) {
			if( newBuildNumber > buildNumber ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses "patches" in the working directory when the data folder is empty, and otherwise a
	 * "patches" folder inside the data folder. mkdir creates only the last level, so it throws
	 * when the parent is missing or the folder cannot be made.
	 */
	public File getPatchesDir() throws VelroniaException {
		File d, f; 
		if( StaticConfig.getInstance().getDataFolder().isEmpty() ) {
			d = new File( "patches" );
			f = d;
		}
		else {
			d = new File( StaticConfig.getInstance().getDataFolder(), "patches" );
			f = d;
		}
		if( d.exists() == false ) {
			if( ! f.mkdir() ) {
				throw new VelroniaException( StringDecoder.xorDecode("") );
			}
		}
		return f;
	}
	
	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}

	public static VersionManager getInstance() {
		if( instance == null ) {
			instance = new VersionManager();
		}
		return instance;
	}

	public void setListener(Lifecycle listener) {
		this.listener = listener;
	}

	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	public Lifecycle getListener() {
		return listener;
	}
	
	public String getFullVersion() {
		return majorVersion + StringDecoder.xorDecode("") + minorVersion + StringDecoder.xorDecode("") + buildNumber;
	}
	
	/**
	 * Writes the text from the patch-one URL to step1.xml and then calls listener.start.
	 */
	public File downloadStep1Xml( File patchesDir ) throws VelroniaException {
		File f = new File( patchesDir, "step1.xml" );
		String buffer = CommonUtil.fetchUrl( StaticConfig.getInstance().getPatchOneUrl() );
		CommonUtil.writeText( f, buffer );
		if( listener != null ) listener.start();
		return f;
	}
	
	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}

	/**
	 * Finds the patches folder the same way as getPatchesDir but does not create it, and calls
	 * listener.stop after writing.
	 */
	public File downloadStep2Xml() throws VelroniaException {
		File d;
		if( StaticConfig.getInstance().getDataFolder().isEmpty() ) {
			d = new File( "patches" );
		}
		else {
			d = new File( StaticConfig.getInstance().getDataFolder(), "patches" );
		}
		File f = new File( d, "step2.xml" );
		String buffer = CommonUtil.fetchUrl( StaticConfig.getInstance().getPatchTwoUrl() );
		CommonUtil.writeText( f, buffer );
		if( listener != null ) listener.stop();
		return f;
	}
	
	public int getBuildNumber() {
		return buildNumber;
	}

	public String getMinorVersion() {
		return minorVersion;
	}
	
	/** Returns true if a new version is available */
	public boolean checkForNewVersion() throws VelroniaException {
		if( buildNumber == -1 ) {
			throw new VelroniaException( StringDecoder.xorDecode("") );
		}
		// The response is trimmed and parsed as a number. For example, " 43\n" with buildNumber 42
		// stores 43 and calls setTimeout(43), while a response of 42 or lower calls flush instead.
		// Text that is not a number throws VelroniaException.
		String buffer = CommonUtil.fetchUrl( StaticConfig.getInstance().getVersionCheckUrl() );
		try {
			int build = Integer.parseInt( buffer.trim() );
			boolean isNewBuildAvailable = build > buildNumber;
			if( isNewBuildAvailable && listener != null ) {
				listener.setTimeout( build );
			}
			if( ! isNewBuildAvailable && listener != null ) {
				listener.flush();
			}
			if( isNewBuildAvailable ) {
				newBuildNumber = build;
			}
			return isNewBuildAvailable;
		} catch( NumberFormatException nfe ) {
			throw new VelroniaException( StringDecoder.xorDecode("") + buildNumber );
		}
	}
}
