/*
 * Shows and saves two global notification settings in the application config: handle runs the base
 * handler, then either renders the current values or writes the submitted ones and forwards.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;

import unnamed.StringDecoder;

public class GlobalNotifications extends SynaManHandler
{
	private void saveSettings()
	{
		String allowUpload = request.getParameter(StringDecoder.decode(""));
        String allowDownload = request.getParameter(StringDecoder.decode(""));
        
        try
        {
            // When setConfigValue reports false the key is added instead with (short) 1; a
            // parameter absent from the request is passed on as null.
            if ( !AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), allowUpload))
            	AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), allowUpload, (short) 1);
            if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), allowDownload ) )
            	AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), allowDownload, (short) 1);
        	
        	AppConfig.getInstance().saveConfig();
        }
        catch (InvalidInputException e)
        {
        	// An InvalidInputException skips saveConfig, so nothing is written, yet the forward
        	// below still runs.
        	LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
		}
		worker.forward(StringDecoder.decode(""), request, response);
	}

	@Override
	public boolean handle()
	{
        super.handle();
		String action = request.getParameter(StringDecoder.decode(""));
		// Any action other than the save one, or no action at all, shows the settings.
		if ( action == null )
			showSettings();
		else if ( action.equals(StringDecoder.decode("")))
			saveSettings();
		else
			showSettings();
		return true;
	}

	private void showSettings()
	{
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")) );
		dispatchToJsp(StringDecoder.decode(""));
	}

}
