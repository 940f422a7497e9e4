/*
 * Web action for the server setup page. Without the saving action it shows the form along with the
 * data directory path. With it, the action saves the connection, credential and template settings
 * to BrandingSettings, stores an application-log flag in SettingsRegistry and forwards to a result
 * page. The custom template URL is cleared for license levels of 2 or lower before it is saved.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.AppCheckedException;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.auth.LicenseDataCache;
import com.velronia.wefmanager.branding.BrandingSettings;
import com.velronia.wefmanager.branding.LicenseLimits;
import unnamed.StringDecoder;

public class ServerSetupAction extends BaseActionHandler {
	
	protected void handleRequest() {
		String action = request.getParameter(StringDecoder.decode(""));
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode("")); 
		// A null action and any non-matching action both show the form, so saving happens only on
		// an exact match.
		if (action == null || !action.equals(StringDecoder.decode("")))
		{
			request.setAttribute(StringDecoder.decode(""), BrandingSettings.getInstance().getDataDirectory().getAbsolutePath());
			redirectTo(StringDecoder.decode(""));
			return;
		}
		saveSettings();
	}

	private void saveSettings() {
		String host = ""; String port = ""; String username = ""; String password = "";
		// One choice keeps host and port and leaves username and password as empty strings; any
		// other value does the reverse.
		if (request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")))
		{
			host = request.getParameter(StringDecoder.decode(""));
			port = request.getParameter(StringDecoder.decode(""));
		}
		else
		{
			username = request.getParameter(StringDecoder.decode(""));
			password = request.getParameter(StringDecoder.decode(""));
		}
		String customTemplateUrl = request.getParameter(StringDecoder.decode(""));
		if(LicenseLimits.getInstance().getLevel() <= 2) {
			// Custom look and feel is only allowed for a license level of 3 or higher
			customTemplateUrl = "";
		}
		boolean isUrlUpdated = false;
		// The URL is compared before save() so that the old stored value is still the one read.
		if(!BrandingSettings.getInstance().getCustomTemplateUrl().equals(customTemplateUrl)) {
			isUrlUpdated = true;
		}
		BrandingSettings.getInstance().save(host, port, username, password, "", request.getParameter(StringDecoder.decode("")), customTemplateUrl);
		BrandingSettings.getInstance().reset(true);
		BrandingSettings.getInstance();
		// Files are backed up and the license cache refreshed only when the template URL changed.
		if(isUrlUpdated) {
			BrandingSettings.getInstance().backupFiles();
			LicenseDataCache.getInstance().refresh();
		}
		// The checkbox counts as enabled whenever the parameter is present, whatever its value.
		boolean isAppLogEnabled  = request.getParameter(StringDecoder.decode("")) != null ? true : false;
		try {
			// When updateValue returns false, the setting is added with type 4. A failure in
			// either step or in save() is logged and the page is still rendered.
			if (!SettingsRegistry.getInstance().updateValue("", isAppLogEnabled + ""))
			{
				SettingsRegistry.getInstance().addSetting("", isAppLogEnabled + "", (short) 4);
			}
			SettingsRegistry.getInstance().save();
		}
		catch( AppCheckedException e)
		{
			LoggingFW.log(40000, this, e.getMessage());
		}
		if (LicenseDataCache.getInstance().getContent() != null)
			request.setAttribute(StringDecoder.decode(""), "" + LicenseDataCache.getInstance().getContent());
		else
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		pageRenderer.forward(StringDecoder.decode(""), request, response);
	}


	@Override
	public boolean process() {
		// The base handler runs first, then the setup logic; true is returned in every case.
		super.process();
		
		handleRequest();
		
		return true;
	}

}
