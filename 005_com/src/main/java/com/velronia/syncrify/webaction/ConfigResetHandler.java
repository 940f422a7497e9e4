/*
 * Handles a web request whose command parameter picks one of two actions. The first resets the
 * license when another parameter is present, or otherwise sets and saves a config value. The
 * second creates an RC and calls its run. A missing or unknown command gets a 404.
 */
package com.velronia.syncrify.webaction;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.handler.SyncrifyHandler;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.RC;

public class ConfigResetHandler extends SyncrifyHandler {

	@Override
	protected void dealWithIt() {

		String cmd; 
		// cmd is assigned inside this condition, so the else-if below reuses it and must check for
		// null again.
		if (	((cmd	= request.getParameter(unnamed.F.c(""))) != null )
				&& 
				cmd.equals(unnamed.F.c(""))) {

			try {
				if(request.getParameter("")!=null) {
					new LicenseManager().resetLicense();
				}
				else {
				AppConfig.getInstance().setConfigValue("", "");
				AppConfig.getInstance().saveConfig();
				}
				displayText(unnamed.F.c(""));
			} catch (InvalidInputException e) {
				displayText("");
			}

		}
		else if ( cmd!= null && cmd.equals(""))
		{
			new RC().run();
			displayText(unnamed.F.c(""));
		}
		else 
		{
			send404();
		}		
	}

}
