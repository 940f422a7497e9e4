package com.velronia.syntail.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syntail.support.LicenseChecker;

/**
 * This controller is used for three different tasks. 
 * 
 * 1 - If form parameter "st" has the value "apply", then the serial number
 *     and the company name are validated and saved.
 * 2 - If form parameter "st" has the value "manualapply", then the screen for
 *     manually entering a serial number is displayed.
 * 3 - Default behavior is to show the trial over screen.
 */
public class Purchase extends WorkerHandler {
	

	/**
	 * Handle the operation
	 */
	@Override
	public boolean handle() {
		String st = request.getParameter("st");
		if((st != null) && st.equals("apply")) {
			// ------------------------------------------------------
			// Apply the serial number and company name
			// ------------------------------------------------------
			String sn = request.getParameter("sn");
			String coName = request.getParameter("co");
			boolean isManual = (request.getParameter("isManual") != null);
			// The value of "isManual" indicates whether the serial number was entered manually or not
			// If "isManual" is true, then any error in matching company name and serial number is
			// displayed on the manual entry screen. Otherwise, a general error page is shown

			if( isManual && ( (sn == null) || (coName == null) || (sn.length() == 0) || (coName.length() == 0) ) ) {
				request.setAttribute("errorMsg", "Every field in this screen is mandatory. Please try again");
		 		dispatchToJsp("ManuallyApplySNum.jsp");
			}
			else {
				new LicenseChecker();
				int status = LicenseChecker.validateLicense(sn, coName);

				if( status == 2 ) {
					// Serial number good. Save SN and Company name 
					try {
			 			AppConfig.getInstance().setConfigValue("company", coName);
						AppConfig.getInstance().setConfigValue("sn", sn);
						AppConfig.getInstance().saveConfig();
						
						// Serial number applied successfully, now go to "About" page
				 		worker.processRequest("about", request, response);
					} catch (InvalidInputException exc) {
						if(isManual) {
							request.setAttribute("errorMsg", "Serial number does not match with the company name. Please try again. Contact support if the problem persists.");
					 		dispatchToJsp("ManuallyApplySNum.jsp");
						}
						else {
							displayError("Error occurred", "Error occurred while applying the new serial number. Please it applying it manually. An email is sent to you with instructions.");
						}
					}
				}
				else {
					if(isManual) {
						request.setAttribute("errorMsg", "Serial number does not match with the company name. Please try again. Contact support if the problem persists.");
				 		dispatchToJsp("ManuallyApplySNum.jsp");
					}
					else {
						displayError("Error occurred", "Error occurred while applying the new serial number. Please it applying it manually. An email is sent to you with instructions.");
					}
				} // End if statement - Serial number validation
			} // End if statement
		}
		else if(st != null && st.equals("manualapply")) {
			// Display the screen that lets you manually enter the serial number
	 		dispatchToJsp("ManuallyApplySNum.jsp");
		}
		else {
			// Display the default purchase page
			String f1 = getPageUrlHost() + "app?operation=buy&st=apply&sn=|value|&nl=|numLic|&co=|coName|";
			request.setAttribute("f2", f1);
			request.setAttribute("sn", AppConfig.getInstance().getStringValue("sn", ""));
			request.setAttribute("buynow", "true");
			dispatchToJsp("TrialOver.jsp");
		} // End if statement - Default display
		return true;
	}

}
