package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.config.ConfigFile;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ByteCodec;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.DiscoveryRegistrar;

import unnamed.StringDecoder;

public class Discovery extends SyncrifyHandler {

	private void unregisterDiscovery() {
		String subDomain = AppConfig.getInstance().getStringValue("discoverySubDomain");
		String clientID = AppConfig.getInstance().getStringValue("discoveryClientID");
		
		String url = DiscoveryRegistrar.getDiscoveryHost() + StringDecoder.decode("") + subDomain + StringDecoder.decode("") + clientID;
		String response;
		try {
			response = ByteCodec.fetchResponse(url);
			ConfigFile cf = new ConfigFile(response);
			String status = cf.getValue(StringDecoder.decode(""));
			
			// Any status other than the expected one is logged as an error
			if (status.equalsIgnoreCase(StringDecoder.decode(""))) {
				return;
			}
			StringBuffer sbText = new StringBuffer();
			LoggingFW.log(40000, this, sbText.append(StringDecoder.decode("")).append(cf.getValue("message")).toString());
			return;
		} catch (VelroniaException e) {
			StringBuffer sbText = new StringBuffer();
			LoggingFW.log(40000, this, sbText.append(StringDecoder.decode("")).append(e.getMessage()).toString());
			return;
		}
	}
	
	private void showSettings() {
		request.setAttribute("discoveryEnabled", AppConfig.getInstance().getBooleanValue("discoveryEnabled") ? StringDecoder.decode("") : "");

		StringBuffer sbSubdomain = new StringBuffer();
		sbSubdomain.append(AppConfig.getInstance().getStringValue("discoverySubDomain"));
		request.setAttribute("discoverySubDomain", sbSubdomain.toString());
		
		request.setAttribute("discoveryPort", "" + AppConfig.getInstance().getIntValue("discoveryPort", 0));
		dispatchToJsp(StringDecoder.decode(""));
	}

	private boolean registerDiscovery(String subDomain, int portType, int port, boolean flagSSL) {
		String url;
		String response;
		String status;
		String clientID;
		String message;
		String requestID = ByteCodec.generateRequestId();
		boolean flag = true;
		StringBuffer sb = new StringBuffer();
		
		sb.append(DiscoveryRegistrar.getDiscoveryHost());
		sb.append(StringDecoder.decode(""));
		sb.append(flagSSL ? StringDecoder.decode("") : StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		sb.append(requestID);
		sb.append(StringDecoder.decode(""));
		sb.append(port);
		sb.append(StringDecoder.decode(""));
		sb.append(subDomain);
		url = sb.toString();

		try {
			response = ByteCodec.fetchResponse(url);
			ConfigFile cf = new ConfigFile(response);
			status = cf.getValue(StringDecoder.decode(""));
			clientID = cf.getValue(StringDecoder.decode(""));
			message = cf.getValue("message");
			if (status.equals(StringDecoder.decode(""))) {
				// If we got successful registration, update configuration settings in Syncrify
				// If Settings did not already contain discoveryClientID, add it, else upadte it
				if (!AppConfig.getInstance().setConfigValue("discoveryClientID", clientID)) { 
					AppConfig.getInstance().addConfigValue("discoveryClientID", clientID, (short) 1);
				}
				
				// If Settings did not already contain discoveryEnabled, add it, else upadte it
				if (!AppConfig.getInstance().setConfigValue("discoveryEnabled", StringDecoder.decode(""))) { 
					AppConfig.getInstance().addConfigValue("discoveryEnabled", StringDecoder.decode(""), (short) 4);
				}

				// If Settings did not already contain discoverySubdomain, add it, else upadte it
				if (!AppConfig.getInstance().setConfigValue("discoverySubDomain", subDomain)) { 
					AppConfig.getInstance().addConfigValue("discoverySubDomain", subDomain, (short) 1);
				}
				
				// If Settings did not already contain discoveryPort, add it, else upadte it
				if (!AppConfig.getInstance().setConfigValue("discoveryPort", "" + portType)) { 
					AppConfig.getInstance().addConfigValue("discoveryPort", "" + portType, (short) 2);
				}

				// Save these settings back into the config file
				// Also run the scheduled task to start registration
				AppConfig.getInstance().saveConfig();
				DiscoveryRegistrar.getInstance().runScheduledTask(false);  // Run now
			} else if (status.equals("false")) {
				// Report error
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + message);
			} else {
				flag = false;
				displayInternalServerError();
			}
		} catch (VelroniaException e) {
			flag = false;
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		} catch (InvalidInputException e) {
			flag = false;
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
		return flag;
	}
	
	@Override
	protected void dealWithIt() {
		String action = request.getParameter(StringDecoder.decode(""));
		if (action != null && action.equals(StringDecoder.decode(""))) {
			saveSettings();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			DiscoveryRegistrar.getInstance().runScheduledTask(false);
			showSettings();
		} else {
			showSettings();
		}
	}

	/**
	 * Save the discovery settings. 
	 */
	private void saveSettings() {
		boolean dbBefResult = AppConfig.getInstance().getBooleanValue("discoveryEnabled");
		String dbBefSubdomain = AppConfig.getInstance().getStringValue("discoverySubDomain");
		int iBefPort = AppConfig.getInstance().getIntValue("discoveryPort", 0);
		boolean dbAftResult = request.getParameter("discoveryEnabled") != null;
		String dbAftSubdomain = request.getParameter("discoverySubDomain");
		int iAftPort = Integer.parseInt(request.getParameter("discoveryPort"));
		
		boolean dbContinue = dbBefResult != dbAftResult || !dbBefSubdomain.equalsIgnoreCase(dbAftSubdomain) || iBefPort != iAftPort;
		if (!dbContinue) {
			// Registration status or settings have not changed. Just return.
			showSettings();
			return;
		}
		
		if (!dbAftResult) {
			// First, call to unregister discovery
			// Then mark discovery as disabled
			// Save these settings back into the config file
			unregisterDiscovery();
			
			try {
				// If Settings did not already contain discoveryEnabled, add it, else upadte it
				if (!AppConfig.getInstance().setConfigValue("discoveryEnabled", "false")) { 
					AppConfig.getInstance().addConfigValue("discoveryEnabled", "false", (short) 4);
				}
			} catch (InvalidInputException e) {
				// Not concerned, ignore
			}
			AppConfig.getInstance().saveConfig();
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showSettings();
			return;
		}
		
		if (!dbBefSubdomain.equalsIgnoreCase(dbAftSubdomain)) {
			// Subdomain text has changed so a call to discovery server must be made.
			// In order to call Discovery server, port must be set correctly which can be retrieved
			// from AppConfig object based on the port type.
			// If necessary, set the SSL flag based on the port type
			int iPort = AppConfig.getInstance().getIntValue("httpPort", -2);
			boolean flagSSL = false;
			if (iAftPort == 1) {
				iPort = AppConfig.getInstance().getIntValue("httpPort2", -2);
			} else if (iAftPort == 2) {
				// Secure HTTP(SSL)
				iPort = AppConfig.getInstance().getIntValue("httpPortSSL", -2);
				flagSSL = true;
			}
			
			if (iPort <= 0) {
				// No usable port is configured for the selected port type
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				showSettings();
				return;
			}

			if (checkSubDomain(dbAftSubdomain, iAftPort, iPort, flagSSL)) {
				showSettings();
			}
			return;
		}

		// Subdomain text has not been changed so only need to save changes to the external config file
		try {
			// If Settings did not already contain discoveryPort, add it, else upadte it
			if (!AppConfig.getInstance().setConfigValue("discoveryPort", "" + iAftPort)) { 
				AppConfig.getInstance().addConfigValue("discoveryPort", "" + iAftPort, (short) 2);
			}

			// If Settings did not already contain discoveryEnabled, add it, else upadte it
			if (!AppConfig.getInstance().setConfigValue("discoveryEnabled", StringDecoder.decode(""))) { 
				AppConfig.getInstance().addConfigValue("discoveryEnabled", StringDecoder.decode(""), (short) 4);
			}

			// Save these settings back into the config file
			// Also run the scheduled task to start registration
			AppConfig.getInstance().saveConfig();
			DiscoveryRegistrar.getInstance().runScheduledTask(false);  // Run now
		} catch (InvalidInputException e) {
			// Not concerned, ignore
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		showSettings();
	}
	
	/**
	 * Check the sub-domain name with the Discovery server and register it when the server accepts it
	 * @param subDomain
	 * @return true if registration was handled and the settings page can be shown
	 */
	private boolean checkSubDomain(String subDomain, int iPortType, int iPort, boolean fSSL) {
		if (subDomain == null || subDomain.trim().length() == 0 || subDomain.trim().indexOf(' ') >= 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}

		String url;
		String response = null;
		StringBuffer sb = new StringBuffer();
		sb.append(DiscoveryRegistrar.getDiscoveryHost());
		sb.append(StringDecoder.decode(""));
		sb.append(subDomain);
		url = sb.toString();
		try {
			response = ByteCodec.fetchResponse(url);
			ConfigFile cf = new ConfigFile(response);  // Parse the response so we can read parameters such as status and message

			if (!cf.isLoaded()) {
				displayError(StringDecoder.decode(""), StringDecoder.decode(""));
				return false;
			}
			
			String status = cf.getValue("status");
			if (status.equals(StringDecoder.decode(""))) {
				// If we got successful Response, then call Discovery server to perform registration
				return registerDiscovery(subDomain, iPortType, iPort, fSSL);
			} else {
				// Report error
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				showSettings();
				return false;
			}
		} catch (VelroniaException e) {
			dispatchToJsp(StringDecoder.decode(""));
			return false;
		}
	}

}
