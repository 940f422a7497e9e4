/*
 * Reads and saves the advanced settings page. A save takes form parameters, writes each one to
 * AppConfig, persists the config, and can write a new directory to a properties store. Both paths
 * end in showSettings, which reads the values back into request attributes for the JSP.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.PropertiesStore;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.VersionManager;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.util.BackupReporter;

import unnamed.StringDecoder;

public class AdvancedConfig extends SyncrifyHandler {
	@Override
	protected void dealWithIt() {
		String action = request.getParameter(StringDecoder.xorDecode(""));
		if (action != null && action.equals(StringDecoder.xorDecode(""))) {
			saveSettings();
		} else {
			showSettings();
		}
	}

	private void saveSettings() {
		// When the license state is 1, nothing is written; a message attribute is set and the
		// current settings are shown again.
		if (BackupManager.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettings();
			return;
		}
		// These are checkbox-style flags: a parameter that is present means true and an absent one
		// means false.
		boolean keepOldFiles = request.getParameter(StringDecoder.xorDecode("")) != null;
		boolean serverModeRequested = request.getParameter("") != null;
		boolean branchNewLogFileDaily = request.getParameter(StringDecoder.xorDecode("")) != null;
		boolean newDebugMode = request.getParameter(StringDecoder.xorDecode("")) != null;
		boolean disableWindowsEncryption = request.getParameter("") != null;
		boolean disableSelfService = request.getParameter(StringDecoder.xorDecode("")) != null;
		// This one is inverted: an absent parameter gives true.
		boolean showLocalIP = request.getParameter(StringDecoder.xorDecode("")) == null;
		// Missing text parameters fall back to a default instead of null, so the StringBuilder
		// calls below never get null input.
		String mfa = request.getParameter(StringDecoder.xorDecode("")) == null ? 
				StringDecoder.xorDecode("") : request.getParameter(StringDecoder.xorDecode(""));
		String listenToIP = request.getParameter(StringDecoder.xorDecode("")) == null ? 
							"" : request.getParameter(StringDecoder.xorDecode(""));
		String proxyConfig = request.getParameter(StringDecoder.xorDecode("")) == null ? 
							"" : request.getParameter(StringDecoder.xorDecode(""));
		String newSyncrifyDir = request.getParameter(StringDecoder.xorDecode(""));
		// server mode is always saved as enabled
		boolean serverMode = true;
		try {
			
			// When setConfigValue returns false, addConfigValue creates the entry. The short code
			// is 4 for the boolean flags, 1 for the text values and 2 for the numeric ones.
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), "" + keepOldFiles))
				AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), "" + keepOldFiles, (short) 4);
			
			if (!AppConfig.getInstance().setConfigValue("", "" + serverMode))
				AppConfig.getInstance().addConfigValue("", "" + serverMode, (short) 4);
			
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), "" + branchNewLogFileDaily))
				AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), "" + branchNewLogFileDaily, (short) 4);
			
			if (!AppConfig.getInstance().setConfigValue("", "" + disableWindowsEncryption))
				AppConfig.getInstance().addConfigValue("", "" + disableWindowsEncryption, (short) 4);

			// This three-argument overload is called with no add fallback and its result is not
			// checked.
			AppConfig.getInstance().setConfigValue("", "" + disableSelfService, (short) 4);
			
			AppConfig.getInstance().setConfigValue("", "" + showLocalIP, (short) 4);
			
			// Inserting at index 0 into an empty StringBuilder yields the same text as mfa.
			if (!AppConfig.getInstance().setConfigValue("", new StringBuilder().insert(0, mfa).toString()))
				AppConfig.getInstance().addConfigValue("", new StringBuilder().insert(0, mfa).toString(), (short) 1);

			if (!AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), new StringBuilder().insert(0, listenToIP).toString()))
				AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), new StringBuilder().insert(0, listenToIP).toString(), (short) 1);
			
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), new StringBuilder().insert(0, proxyConfig).toString()))
				AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), new StringBuilder().insert(0, proxyConfig).toString(), (short) 1);

			// debug mode is stored as the current build number, or -1 when off
			int debugMode = -1;
			if (newDebugMode) {
				debugMode = VersionManager.getInstance().getBuildNumber();
			} 

			if (!AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), "" + debugMode))
				AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), "" + debugMode, (short) 2);
			// The number passes through CommonUtil.parseInt with -1 as its fallback argument.
			AppConfig.getInstance().setConfigValue("", "" + CommonUtil.parseInt(request.getParameter(StringDecoder.xorDecode("")), -1), (short) 2);
			// Saved after every value is set, so all the changes are persisted together; the
			// directory change that follows goes to a separate PropertiesStore.
			AppConfig.getInstance().saveConfig();
			
			// The directory is written only when the parameter is present and differs from the
			// current system property.
			if (newSyncrifyDir != null && !newSyncrifyDir.equals(System.getProperty(StringDecoder.xorDecode(""))) ){
				new PropertiesStore().writeProperty(StringDecoder.xorDecode(""), newSyncrifyDir, true);
			}
		} catch (InvalidInputException e) {
			// The exception is logged at level 40000, and execution continues to set the same
			// message and redisplay the settings.
			LoggingFW.log(40000, this, e.getMessage());
		}
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		showSettings();
	}

	/**
	 * Each boolean becomes either a decoded string or an empty string, so the JSP gets only
	 * strings for the flags.
	 */
	private void showSettings() {
		addBreadcrum(new BreadcrumbHolder(
					StringDecoder.xorDecode(""),
					StringDecoder.xorDecode(""),
					StringDecoder.xorDecode("")
					),
					StringDecoder.xorDecode(""));
		request.setAttribute(StringDecoder.xorDecode(""), 
				BackupReporter.getInstance().getReportDir().getAbsolutePath()
				);
		request.setAttribute(StringDecoder.xorDecode(""), 
				AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode("")) ? 
						StringDecoder.xorDecode("") : "");

		request.setAttribute("", 
				AppConfig.getInstance().getBooleanValue("") ? 
						StringDecoder.xorDecode("") : "");

		request.setAttribute(StringDecoder.xorDecode(""), 
				AppConfig.getInstance().getStringValue("", StringDecoder.xorDecode("")));
		request.setAttribute(StringDecoder.xorDecode(""), 
				AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), ""));
		
		request.setAttribute(StringDecoder.xorDecode(""), 
				AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), ""));
		
		request.setAttribute(StringDecoder.xorDecode(""), 
				AppConfig.getInstance().getBooleanValue(StringDecoder.xorDecode("")) ? 
						StringDecoder.xorDecode("") : "");
		// Any stored value of 0 or more yields the decoded string. A missing key defaults to 0 and
		// so counts as set, while a stored -1 yields an empty string.
		request.setAttribute(StringDecoder.xorDecode(""), 
				AppConfig.getInstance().getIntValue(StringDecoder.xorDecode(""), 0) >=0 ? 
						StringDecoder.xorDecode("") : "");
		request.setAttribute("", 
				AppConfig.getInstance().getBooleanValue("") ? StringDecoder.xorDecode("") : "");
		request.setAttribute(StringDecoder.xorDecode(""), 
				AppConfig.getInstance().getBooleanValue("") ? StringDecoder.xorDecode("") : "");
		// Inverted mapping: a true value yields an empty string and a false value yields the
		// decoded string.
		request.setAttribute(StringDecoder.xorDecode(""), 
				AppConfig.getInstance().getBooleanValue("") ? 
						"" : StringDecoder.xorDecode(""));
		request.setAttribute(StringDecoder.xorDecode(""), System.getProperty(StringDecoder.xorDecode(""), ""));
		request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getIntValue("", -1));

		dispatchToJsp(StringDecoder.xorDecode(""));
	}
}
