/*
 * Admin pages for the box feature: saving settings, showing the configuration page, and listing
 * stored artifacts. dealWithIt stops at once when isFeatureNotAvailable returns true. A save
 * writes four settings to AppConfig and then renders the configuration page in the same request;
 * that page reads the settings back from AppConfig.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.util.SyncriBoxManager;

import unnamed.StringDecoder;

public class SyncrifyBoxConfig extends SyncrifyHandler {

	private void saveSettings() {
		
		final String polledArtifactsJson = request.getParameter(StringDecoder.xorDecode(""));
		String incomingStoragePath = request.getParameter(StringDecoder.xorDecode(""));
		// Both options are true only when their parameter is present. A missing storage path is
		// stored as an empty string.
		final boolean instantPublish = request.getParameter(StringDecoder.xorDecode("")) != null;
		final boolean requirePassword = request.getParameter(StringDecoder.xorDecode("")) != null;
		if (incomingStoragePath == null) {
			incomingStoragePath = "";
		}
		
		try {
			// Each setting is updated in place, or added when setConfigValue returns false: the
			// two text values with type code 1, and the two booleans, stored as "true" or "false",
			// with code 4. saveConfig runs once, after all four.
			if (!AppConfig.getInstance().setConfigValue("", polledArtifactsJson)) {
				AppConfig.getInstance().addConfigValue ("", polledArtifactsJson, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("", incomingStoragePath)) {
				AppConfig.getInstance().addConfigValue ("", incomingStoragePath, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("", instantPublish + "")) {
				AppConfig.getInstance().addConfigValue ("", instantPublish + "", (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("", requirePassword + "")) {
				AppConfig.getInstance().addConfigValue ("", requirePassword + "", (short) 4);
			}
			AppConfig.getInstance().saveConfig();
			
			// If we got here, the values were successfully changed
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

		} catch (InvalidInputException e) {
			// An InvalidInputException from any step skips the save and the success attribute and
			// is only logged; dealWithIt still calls showConfig afterwards.
			LoggingFW.log ( 40000, this, StringDecoder.xorDecode("") + e.getMessage());
		}
	}

	private void showConfig() {

		// The stored artifact setting, read with a decoded default, is exposed as is; whether it
		// matches one decoded value, ignoring case, picks a further attribute.
		final String art = AppConfig.getInstance().getStringValue("", StringDecoder.xorDecode(""));
		request.setAttribute(StringDecoder.xorDecode(""), "");
		request.setAttribute(StringDecoder.xorDecode(""), art);

		if (art.equalsIgnoreCase(StringDecoder.xorDecode(""))) {
			request.setAttribute(StringDecoder.xorDecode(""), "");
		} else {
			request.setAttribute(StringDecoder.xorDecode(""), "");
		}

		// isConfigured separates an option never set from one set to false, so a fresh install
		// gets the decoded default rather than the false branch.
		if (AppConfig.getInstance().isConfigured("")) {
			request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.xorDecode("") : "");
		} else
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));

		String publish = AppConfig.getInstance().getBooleanValue("") ? StringDecoder.xorDecode("") : "";
		String repoPath = AppConfig.getInstance().getStringValue("", "");
		request.setAttribute(StringDecoder.xorDecode(""), publish);
		request.setAttribute(StringDecoder.xorDecode(""), repoPath);
		
		// Set the clients handled by syncriBox
		request.setAttribute(StringDecoder.xorDecode(""), SyncriBoxManager.getInstance().getClients());
		
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

	private void showBoxInfo() {

		// The artifact listing uses a request parameter passed unchanged to listArtifacts, and is
		// rendered by its own JSP.
		request.setAttribute(StringDecoder.xorDecode(""), SyncriBoxManager.getInstance().getArtifactNames());
		request.setAttribute(StringDecoder.xorDecode(""), SyncriBoxManager.getInstance().listArtifacts(request.getParameter(StringDecoder.xorDecode(""))));
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

	@Override
	protected void dealWithIt() {
		
		if ( isFeatureNotAvailable() ) 
			return;
		
		String action = null;
		// A save re-renders the config page straight away. A missing or unmatched action also ends
		// in showConfig.
		if ((action = request.getParameter(StringDecoder.xorDecode(""))) != null && action.equals(StringDecoder.xorDecode(""))) {
			saveSettings();
			showConfig();
			return;
		}

		if (action != null && action.equals(StringDecoder.xorDecode(""))) {
			showBoxInfo();
			return;
		}

		showConfig();
	}
}
