/*
 * Routes a logged-in user by authorization level. Level 1 goes to "tv". Level 2 goes to "config"
 * only when a stored key value is non-empty and LicenseChecker reports a non-zero status;
 * otherwise it goes to "darji". Any other level goes to "about". Each route records a level in the
 * session under "LoggedInUserLevel" and passes the page name through TrialManager.decorate before
 * forwarding.
 */
package com.velronia.syntail.handler;

import com.velronia.commons.util.TimeFormatter;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.syntail.support.TrialManager;
import com.velronia.syntail.support.LicenseChecker;

public class Home extends WorkerHandler
{
	@Override
	public boolean handle()
	{
		// Check watermark
		TrialManager tm = new TrialManager();

		// /////////////////////////////////////////////////////////////////////
		// Check for Tail Viewer permission
		// /////////////////////////////////////////////////////////////////////
		if (worker.getAuthorizationLevel() == 1) {
			request.getSession().setAttribute("LoggedInUserLevel", "1");
			worker.processRequest(tm.decorate("tv"), request, response);
		}else

			// /////////////////////////////////////////////////////////////////
			// Check for Configuration permission
			// /////////////////////////////////////////////////////////////////
			if (worker.getAuthorizationLevel() == 2) {
				// The empty default means a missing key fails the check below in the same way as a
				// blank one.
				String keyData = AppConfig.getInstance().getStringValue(TimeFormatter.resolveKey("mr"), "");
				LicenseChecker lc = new LicenseChecker() ;
				int actionType = lc.getLicenseStatus() ;

				if (keyData != null && keyData.trim().length() != 0 && actionType != 0 ) {
					request.getSession().setAttribute("LoggedInUserLevel", "2");
					worker.processRequest(tm.decorate("config"), request, response);
				} else {
					// Even though the authorization level is 2, the session records "0" when
					// either condition fails.
					request.getSession().setAttribute("LoggedInUserLevel", "0");
					worker.processRequest(tm.decorate("darji"), request, response);
				}
			} else {
				request.getSession().setAttribute("LoggedInUserLevel", "0");
				worker.processRequest(tm.decorate("about"), request, response);
			}
		return true;
	}

}
