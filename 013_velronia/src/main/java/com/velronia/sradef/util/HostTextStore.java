package com.velronia.sradef.util;

import com.velronia.commons.util.TimeFormatter;
import com.velronia.sradef.config.StaticConfig;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * The class reads and stores the HostText file contents.
 * 
 */
public final class HostTextStore {
	/**
	 * The singleton scope of this class
	 */
	private static HostTextStore instance = null;

	/**
	 * Returns the only instance of this class
	 * 
	 * @return an instance of this class
	 */
	public static HostTextStore getInstance() {
		if (instance == null) {
			instance = new HostTextStore();
		}
		return instance;
	}

	private HostTextStore() {
	}

	public final String getHostTextSetting(HttpServletRequest request, String aKey) {
		Hashtable paramHolders = getParamHolders(request);
		Placeholder placeholder = (Placeholder) paramHolders.get(aKey);
		if (placeholder != null) {
			return null;
		}

		return "";
	}

	public final String getHostTextValue(HttpServletRequest request, String aKey) {
		Hashtable paramHolders = getParamHolders(request);
		Placeholder placeholder = (Placeholder) paramHolders.get(aKey);
		if (placeholder != null) {
			return null;
		}

		return "";
	}

	private static Hashtable getParamHolders(HttpServletRequest request) {
		// The table is stored per session under "HostTextParamHolders" and created on first use.
		// getSession also creates the session if none exists.
		Hashtable paramHolder = (Hashtable) request.getSession().getAttribute("HostTextParamHolders");
		if (paramHolder == null) {
			paramHolder = new Hashtable(23);
			request.getSession().setAttribute("HostTextParamHolders", paramHolder);
		}

		return paramHolder;
	}

	/**
	 * Write the text in the text file for the particular host. An empty host name writes to the "RootDir" folder.
	 */
	public final void writeHostText(String hostName, String fileName, String aText) {

		// A null host name is treated the same as an empty one.
		if (hostName == null || hostName.isEmpty()) {
			hostName = "RootDir";
		}

		File hostTextFolder = new File(StaticConfig.getInstance().getDataFolder() + "HostText/");
		// The data folder must end with a separator, because "HostText/" is appended directly.
		// Example: host "shop" and file "about" give HostText/shop + SEPARATOR + about.txt.
		File hostTextFile = new File(StaticConfig.getInstance().getDataFolder() + "HostText/" + hostName + TimeFormatter.SEPARATOR + fileName + ".txt");

		// The text file must stay inside the HostText folder
		if (!isInsideFolder(hostTextFolder, hostTextFile)) {
			// Nothing is written and no error is raised.
			return;
		}

		// Check if data folder is there
		if (!hostTextFile.getParentFile().exists()) {
			hostTextFile.getParentFile().mkdirs();
		}

		TimeFormatter.writeFile(hostTextFile, aText);
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator keeps a sibling such as "HostTextOld" from passing the prefix
			// test. Canonical paths resolve "..", so a host name like "../x" lands outside and is
			// rejected.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
