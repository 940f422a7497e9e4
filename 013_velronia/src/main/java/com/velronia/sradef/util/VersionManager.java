package com.velronia.sradef.util;

import com.velronia.commons.ant.task.DownloadProgressManager;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;

/**
 * A convenience class that manages the information about the build - the major version, minor version and build number. Both versions are
 * Strings, while buildNumber is an integer.
 * 
 */
public class VersionManager
{
	private String majorVersion, minorVersion;
	/**
	 * -1 means versioning is off until setBuildNumber is called. checkForNewVersion throws in that
	 * state.
	 */
	private int buildNumber = -1;

	private static VersionManager instance = null;

	private VersionManager()
	{
	}

	static public VersionManager getInstance()
	{
		if (instance == null)
		{
			instance = new VersionManager();
		}

		return instance;
	}

	public boolean checkForNewVersion() throws VelroniaException
	{
		if (buildNumber == -1)
		{
			throw new VelroniaException("Versioning is not enabled in the software. Refer to the manual to enable versioning");
		}

		String versionCheckUrl = StaticConfig.getInstance().getVersionCheckUrl();
		// The server must reply with a bare integer. Surrounding whitespace is trimmed before
		// parsing.
		String workingBuildNumber = TimeFormatter.fetchUrl(versionCheckUrl);

		try
		{
			// Parse the build number returned by the server
			int dlBuild = Integer.parseInt(workingBuildNumber.trim());
			// If the build number at the other end is greater than our current build then we have an upgrade
			if (dlBuild > buildNumber)
			{
				return true;
			}
			return false;
		}
		catch (NumberFormatException ex)
		{
			throw new VelroniaException("Build number returned from the URL is not a valid integer. Date returned is \r\n" + workingBuildNumber);
		}
	}

	/**
	 * Downloads step1.xml into the patches folder and then starts the rest of the download in a background thread.
	 * 
	 * @throws VelroniaException
	 */
	public boolean downloadNewVersion() throws VelroniaException
	{
		// 1. Create the "patches" folder if it is not already there
		File fileTwo = new File("patches/");
		// The folder is relative to the working directory, and only one level is created (mkdir,
		// not mkdirs).
		if (!fileTwo.exists())
		{
			if (fileTwo.mkdir() == false)
			{
				throw new VelroniaException("Unable to create patches directory");
			}
		}

		// 2. Download step1.xml file
		File fileOne = downloadStep1Xml();
		if (fileOne.exists() == false)
		{
			throw new VelroniaException("Step1.xml file is not found in the patches folder. Cannot continue");
		}
		LoggingFW.log(20000, this, "Step1.xml file has been downloaded successfully.");

		// 3. Continue the download in the background
		DownloadProgressManager.getInstance().resetCounters();
		Step1Runner runner = new Step1Runner(this);
		// Returns as soon as the thread starts. The outcome of the background download is not
		// reported here.
		new Thread(runner).start();
		return true;
	}

	/**
	 * This routine downloads the XML file from the specified web location
	 * 
	 * @throws VelroniaException
	 */
	public File downloadStep1Xml() throws VelroniaException
	{
		File step1File = new File("patches/step1.xml");
		// Any existing step1.xml is overwritten.
		String contentOne = TimeFormatter.fetchUrl(StaticConfig.getInstance().getPatchOneUrl());
		TimeFormatter.writeFile(step1File, contentOne);
		return step1File;
	}

	/**
	 * This routine downloads the step2 XML file from the specified web location
	 * 
	 * @throws VelroniaException
	 */
	public File downloadStep2Xml() throws VelroniaException
	{
		File step2File = new File("patches/step2.xml");
		String contentTwo = TimeFormatter.fetchUrl(StaticConfig.getInstance().getPatchTwoUrl());
		TimeFormatter.writeFile(step2File, contentTwo);
		return step2File;
	}

	public int getBuildNumber()
	{
		return buildNumber;
	}

	public String getFullVersion()
	{
		// Example: "3", "1" and build 120 give "3.1 - build 120". Unset versions print as "null".
		return "" + this.majorVersion + "." + minorVersion + " - build " + buildNumber;
	}

	public String getMajorVersion()
	{
		return majorVersion;
	}

	public String getMinorVersion()
	{
		return minorVersion;
	}

	public void setBuildNumber(int build)
	{
		this.buildNumber = build;
	}

	public void setMajorVersion(String majorVersion)
	{
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(String minorVersion)
	{
		this.minorVersion = minorVersion;
	}


	/**
	 * These paths match the ones written by downloadStep1Xml and downloadStep2Xml.
	 */
	public static final String STEPONE_FILE = "patches/step1.xml";

	public static final String STEPTWO_FILE = "patches/step2.xml";

}
