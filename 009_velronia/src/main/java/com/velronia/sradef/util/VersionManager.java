package com.velronia.sradef.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

public class VersionManager 
{
	public static final String STEPONE_FILE = "patches/step1.xml";
	public static final String STEPTWO_FILE = "patches/step2.xml";
	
	
	private String majorVersion;
	private String minorVersion;
	private int buildNumber = -1;
	
	private static VersionManager instance = null;

	/** Told of the steps of an upgrade (step 1 fetched, run; step 2 fetched; a newer build found or not) */
	private com.velronia.sradef.interfaces.Lifecycle listener;

	public void setListener(com.velronia.sradef.interfaces.Lifecycle listener) {
		this.listener = listener;
	}

	public com.velronia.sradef.interfaces.Lifecycle getListener() {
		return listener;
	}

	private VersionManager() { }
	/**
	 * The folder that uploaded patches go to ("patches" in the data folder), made when it is missing.
	 */
	public File getPatchesDir() throws VelroniaException {
		File patchesDir;
		if (StaticConfig.getInstance().getDataFolder().isEmpty()) {
			patchesDir = new File("patches");
		} else {
			patchesDir = new File(StaticConfig.getInstance().getDataFolder(), "patches");
		}
		if (!patchesDir.exists() && !patchesDir.mkdir()) {
			throw new VelroniaException(unnamed.StringDecoder.decode(""));
		}
		return patchesDir;
	}

	public static VersionManager getInstance()
	{ 
		if (instance == null) instance = new VersionManager();
		return instance;
	}
	
		/** The build number of the newest version the vendor offers, -2 until known (joined from 005's copy) */
	private int newBuildNumber = -2;

	public void setNewBuildNumber(int newBuildNumber) {
		this.newBuildNumber = newBuildNumber;
	}

	public int getNewBuildNumber() {
		return newBuildNumber;
	}

/**
	 * Checks with the external URL and sees if a newer build is available
	 * @return true if the build number at the URL is greater than this build
	 */
	public boolean checkForNewVersion() throws VelroniaException
	{
		if (buildNumber == -1) throw new VelroniaException("Versioning is not enabled in the software. Refer to the manual to enable versioning"); 
		String versionCheckUrl = StaticConfig.getInstance().getVersionCheckUrl();
		String newBuildNumber = TGlob.fetchUrl(versionCheckUrl);
			
		
		try
		{
			int newInt = Integer.parseInt(newBuildNumber.trim());
			if (listener != null) {
				if (newInt > this.buildNumber) listener.setTimeout(newInt);
				else listener.flush();
			}
			if (newInt > this.buildNumber)
				return true;
			else
				return false;
					
		}
		catch (NumberFormatException mfe)
		{
			throw new VelroniaException("Build number returned from the URL is not a valid integer. Date returned is \r\n"+newBuildNumber);
		}
		
	}
	
	/**
	 * Downloads a new patch. Fetches the step 1 XML file and runs it in a separate thread.
	 * @return true once the step 1 runner has been started
	 */
	public boolean downloadNewVersion() throws VelroniaException
	{
		File patchesDir = new File("patches/"); 
		if ( ! patchesDir.exists() )
		{
			boolean success = patchesDir.mkdir();
			if ( ! success ) throw new VelroniaException("Unable to create patches directory");
		}

		File stepOne = downloadStep1Xml();
		if ( stepOne.exists() )
		{
			LoggingFW.log(20000, this, "Step1.xml file has been downloaded successfully.");
			DownloadProgressManager.getInstance().resetCounters();
			PatchStepOneRunner r = new PatchStepOneRunner(this);
			Thread t = new Thread(r);
			t.start();
		}
		else
			throw new VelroniaException("Step1.xml file is not found in the patches folder. Cannot continue");
		return true;
	}
	
	public  File downloadStep1Xml() throws VelroniaException
	{
		File outFile = new File(STEPONE_FILE);
		String data = TGlob.fetchUrl(StaticConfig.getInstance().getPatchOneUrl());
		TGlob.saveToFile(outFile, data );
		if (listener != null) listener.start();
		return outFile;
	}
	
	public  File downloadStep2Xml() throws VelroniaException
	{
		File outFile = new File(STEPTWO_FILE);
		String data = TGlob.fetchUrl(StaticConfig.getInstance().getPatchTwoUrl());
		TGlob.saveToFile(outFile, data );
		if (listener != null) listener.stop();
		return outFile;
	}
	
	public int getBuildNumber()
	{
		return buildNumber;
	}
	
	public String getFullVersion()
	{
		return majorVersion + "."+minorVersion + " - build "+buildNumber;
	}
	
	public String getMajorVersion()
	{
		return majorVersion;
	}
	
	public String getMinorVersion()
	{
		return minorVersion;
	}
	
	public void setBuildNumber(int buildNumber)
	{
		this.buildNumber = buildNumber;
	}
	
	public void setMajorVersion(String majorVersion)
	{
		this.majorVersion = majorVersion;
	}
	
	public void setMinorVersion(String minorVersion)
	{
		this.minorVersion = minorVersion;
	}
	
}
