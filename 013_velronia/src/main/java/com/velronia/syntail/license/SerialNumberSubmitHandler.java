/*
 * Checks a submitted serial number and company name with LicenseChecker. A result of 2 stores both
 * values in AppConfig, saves the config and passes the request on to the "about" operation; any
 * other result shows EnterSerialNumber.jsp again with an error message.
 */
package com.velronia.syntail.license;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syntail.support.LicenseChecker;

/**
 * Accepts serial number submission 
 */
public final class SerialNumberSubmitHandler extends WorkerHandler {

	@Override
	public final boolean handle() {
		
		// Each key serves both as the request parameter name and as the config key, so a saved
		// value sits under the same name it arrived with.
		String snKey = TimeFormatter.decode("mr");
		String coKey = TimeFormatter.decode("xm`olnb");
		String sn = request.getParameter(snKey);
		String co = request.getParameter(coKey);
		
		new LicenseChecker();
		if (LicenseChecker.checkLicense(sn, co) == 2) {				// If the license is valid
			try {
				AppConfig.getInstance().setConfigValue(snKey, sn);
				AppConfig.getInstance().setConfigValue(coKey, co);
				AppConfig.getInstance().saveConfig();
			} catch (InvalidInputException e) {
				LoggingFW.log(40000, this, e.getMessage());
			}	
			// Go to the About page
			worker.processRequest("about", request, response);
		}
		else {
			// Invalid
			request.setAttribute("errorMsg", "Invalid serial number or company name. Please try again. Contact support if the problem persists");
			dispatchToJsp("EnterSerialNumber.jsp");  // Ask for serial number
		}
		return false;
	}
	
}
