/*
 * Serves the support-expiry reminder. Licence types below 2 get an error page, and a matching
 * request parameter records in the application configuration that the reminder is turned off.
 * Otherwise the reminder page is prepared: the request is checked with the licence manager,
 * attributes are filled from the cached expiry, one of two JSPs is dispatched, and a thread is
 * started that refreshes the expiry twenty minutes later.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.ResourceDirector;
import com.velronia.wefmanager.util.LicenseManager;

import unnamed.StringDecoder;

/**
 * Displays a reminder to the user about imminent expiration of the support.
 */

public class SupportExpReminder extends SynaManHandler {

	private void showExpiryReminder () {
				
		long supportExpires = LicenseManager.getInstance().getSupportExpiry (false);
		
		if (!LicenseManager.getInstance().verifyRequest (request, 15)) {
			displayInternalServerError ();
			return;
		}
		request.setAttribute (StringDecoder.decode (""), ResourceDirector.getInstance().getVendorUrlAndPath (true) + StringDecoder.decode (""));
		
		if (supportExpires < System.currentTimeMillis()) 
			request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		else
			request.setAttribute (StringDecoder.decode (""), "");
		
		// Zero or a negative value logs at level 40000 and ends with a server error, so no JSP is
		// dispatched and no refresh thread starts.
		if (Float.parseFloat (request.getAttribute (StringDecoder.decode ("")).toString()) <= 0) {
			LoggingFW.log (40000, this, StringDecoder.decode ("") );
			displayInternalServerError ();
			return;
		}
		
		request.setAttribute ("", FileUtils.formatMillis (supportExpires));		
		request.setAttribute (StringDecoder.decode (""), StringDecoder.decode (""));
		
		if (request.getParameter (StringDecoder.decode ("")) != null && request.getParameter (StringDecoder.decode ("")).equals (StringDecoder.decode ("")))
			dispatchToJsp (StringDecoder.decode (""));						
		else 
			dispatchToJsp (StringDecoder.decode (""));
		
		// Reached after every successful dispatch, so each reminder view starts its own refresh
		// thread.
		scheduleReminderReset ();		
	}	
		
	///////////////////////////////////////////////////////////////////////////
	
	// Starts a thread that, after 20 minutes, invalidates the license cache 
	// and reloads the support expiry.
	//
	private void scheduleReminderReset () {
		
		Runnable ter = new Runnable() {
			@Override
			public void run () {
				
				try {					
					// 20 * 60 * 1000 = 1,200,000 ms; an interrupt during this wait skips the
					// refresh.
					Thread.sleep (20 * 60 * 1000);
					
					LicenseManager.getInstance().invalidateCache ();
					LicenseManager.getInstance().getSupportExpiry (true);  // Reload the expiry
					
				} catch (InterruptedException ie) { }
			}
		};

		new Thread (ter).start (); 
	}
	
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean handle() {
		
		// Types 0 and 1 stop here; like every other path, handle returns true.
		if (LicBean.getInstance().getLicType() < 2) {
			displayError (StringDecoder.decode (""), StringDecoder.decode (""));
			return true;
		}			
		
		// Check if the reminder must be removed 
		//
		String fn = null;
		if ((fn = request.getParameter (StringDecoder.decode (""))) != null && fn.equals (StringDecoder.decode (""))) 	
			disableSupportReminder ();
		else
			showExpiryReminder ();
		return true;
	}

	///////////////////////////////////////////////////////////////////////////
	
	private void disableSupportReminder () {		
		
		try {
			// If setConfigValue reports false, the value is added with the short code 4 instead;
			// an InvalidInputException from either step skips saving and is only logged.
			if (!AppConfig.getInstance().setConfigValue (StringDecoder.decode (""), StringDecoder.decode ("")))
				AppConfig.getInstance().addConfigValue (StringDecoder.decode (""), StringDecoder.decode (""), (short) 4);
			
			AppConfig.getInstance().saveConfig ();
			
		} catch (InvalidInputException e) 
			{ LoggingFW.log (40000, this, StringDecoder.decode ("") ); }
			
		// Runs whether or not saving succeeded.
		worker.forward (StringDecoder.decode (""), request, response);
	}
}
