/*
 * Shows and saves the Syncri Box settings. Once the feature check passes, one request parameter
 * chooses the path: save and then show the config page, show the stored artifacts, or show the
 * config page alone. The config page reads its values from AppConfig, so right after a save it
 * shows what was just stored. Saving writes four values and then persists the config once.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.util.SyncriBoxRegistry;

import unnamed.StringDecoder;

/**
 * Manages the setting for Syncri Box
 * 
 *
 */
public class SyncrifyBoxConfig extends SyncrifyHandler {
	
	/**
	 * Nothing is rendered here when the feature is not available.
	 */
	@Override
	protected void dealWithIt() {
		
		if (isFeatureNotAvailable()) {
			return;
		}
		
		String artifact = request.getParameter( StringDecoder.decode(""));
		if (artifact != null && artifact.equals(StringDecoder.decode("") ) ) {
			saveBoxSettings();
			showConfigPage();
		} else if (artifact !=  null && artifact.equals(StringDecoder.decode(""))) {
			showBoxSettings();
		} else {
			showConfigPage();
		}
	}
	
	/**
	 * Exposes all artifact names together with the artifacts for the one name passed as a request
	 * parameter.
	 */
	private void showBoxSettings() {
		request.setAttribute( StringDecoder.decode(""), SyncriBoxRegistry.getInstance().getArtifactNames());
		request.setAttribute( StringDecoder.decode(""), SyncriBoxRegistry.getInstance().getArtifacts( request.getParameter(StringDecoder.decode("") )));
		dispatchToJsp( StringDecoder.decode("") );
	}

	private void showConfigPage() {

		// A default is passed in the call, so this value can be compared without a null check.
		String mysqlPsswdIndicatorNum = AppConfig.getInstance().getStringValue("", StringDecoder.decode(""));
		request.setAttribute( StringDecoder.decode(""), "");
		request.setAttribute( StringDecoder.decode(""), mysqlPsswdIndicatorNum);
		if (mysqlPsswdIndicatorNum.equalsIgnoreCase( StringDecoder.decode("") )) {
			request.setAttribute( StringDecoder.decode(""), "");
		} else {
			request.setAttribute( StringDecoder.decode(""), "");
		}

		// When the key has never been set, a fixed default is shown in place of the boolean value.
		if (AppConfig.getInstance().isConfigured("")) {
			request.setAttribute( StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "" );					   
		} else {
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		}
		
		String about = AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "";
		String path = AppConfig.getInstance().getStringValue("", "");
		
		request.setAttribute( StringDecoder.decode(""), about );
		request.setAttribute( StringDecoder.decode(""), path );
		
		request.setAttribute( StringDecoder.decode(""), SyncriBoxRegistry.getInstance().getClients());
		
		addBreadcrum( new BreadcrumbHolder( StringDecoder.decode("" ), StringDecoder.decode("" ), StringDecoder.decode(""))  , StringDecoder.decode("") );
		dispatchToJsp( StringDecoder.decode(""));
	}
	
	private void saveBoxSettings() {
		
		String path = request.getParameter(StringDecoder.decode( ""));
		String mysqlPsswd = request.getParameter(StringDecoder.decode(""));
		// Both flags are checkboxes: they are true when the parameter is present at all.
		boolean isPasswordChaged = (request.getParameter(StringDecoder.decode("")) != null);
		boolean isOn = (request.getParameter(StringDecoder.decode("")) != null);
		
		// A missing password is stored as an empty value, so setConfigValue is not called with
		// null.
		if (mysqlPsswd == null) mysqlPsswd = "";
		 
		try {
			// setConfigValue returns false when the key does not exist yet, and the key is then
			// added. Text values are added with type 1 and the boolean flags with type 4.
			if (!AppConfig.getInstance().setConfigValue("", path)) {
				AppConfig.getInstance().addConfigValue("", path, (short)1);
			}
			
			if (!AppConfig.getInstance().setConfigValue("", mysqlPsswd)) {
				AppConfig.getInstance().addConfigValue("", mysqlPsswd, (short)1);
			}

			// Concatenation turns the flag into the text true or false.
			if (!AppConfig.getInstance().setConfigValue("", isPasswordChaged + "")) {
				AppConfig.getInstance().addConfigValue("", isPasswordChaged  + "", (short)4);
			}

			
			if (!AppConfig.getInstance().setConfigValue("", isOn + "")) {
				AppConfig.getInstance().addConfigValue("", isOn + "", (short)4);
			}
			
			// Nothing is persisted unless all four writes succeed; saveConfig runs once for all of
			// them.
			AppConfig.getInstance().saveConfig();
		
			request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		} catch (InvalidInputException e) {
			// On failure the success attribute is not set, and the page then shows whatever values
			// are stored.
			LoggingFW.log(40000, this, 
					StringDecoder.decode("") +
					e.getMessage() );
		}
	}
}
