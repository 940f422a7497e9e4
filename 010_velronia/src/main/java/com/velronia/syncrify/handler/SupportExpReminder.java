package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.UpdateChecker;
import com.velronia.syncrify.util.LicenseManager;

import unnamed.StringDecoder;

/**
 * Used to determine how many more days are left on the support and
 * accordingly set the flag for message to user
 *
 */
public class SupportExpReminder extends SyncrifyHandler {
			
	/**
	 * Once the page is displayed to the user, schedule a refresh of the
	 * license data that runs after 20 minutes.
	 */
	private void scheduleReminderRefresh() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1000 * 60 * 20); // 20 minutes
					UpdateChecker.getInstance().resetLastFetch();
					UpdateChecker.getInstance().getLicenseTime(); // Calling this function will fetch the data again
				} catch (InterruptedException e) {
					// Nothing to be reported here.
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/**
	 * Checks the license expiry time and sets the page attributes accordingly
	 */
	private void showExpiryReminder() {
		
		long expTimeInMilli = UpdateChecker.getInstance().getLicenseTime();
		
		UpdateChecker.getInstance().populateRequest(request, 15);

		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		
		boolean fExpired = (expTimeInMilli < System.currentTimeMillis());
		
		// Set the attribute based on the status of license
		request.setAttribute( StringDecoder.decode(""), 
				(fExpired ? StringDecoder.decode("") : ""));


		if (parseVersionNumber() <= 0) {
			LoggingFW.log(40000, this, 
					StringDecoder.decode(""));
			displayInternalServerError();
			return;
		}
		
		request.setAttribute("", FileUtil.formatTimestamp(expTimeInMilli) );
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
		
		scheduleReminderRefresh();
	}
	
	private void saveReminderSettings() {
		try {
			if (!AppConfig.getInstance().setConfigValue( StringDecoder.decode("") ,  StringDecoder.decode( ""))) {
				AppConfig.getInstance().addConfigValue( StringDecoder.decode( ""), StringDecoder.decode(""), (short)4);
			}

			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.decode(""));
		}
		
		worker.process(StringDecoder.decode(""), request, response);
	}
	
	
	private String sanitizeVersionString(String version) {
		char[] chars = version.toCharArray();
		
		for (int index = 0; index < chars.length; index++) {
			if (!Character.isDigit( chars[index])) {
				chars[index] = '.';
				break;
			}
		}
		return new String(chars);
	}
	
	@Override
	protected void dealWithIt() {
		LicenseManager licenseManager = new LicenseManager();

		// Requires license type 2 or higher
		if (licenseManager.getLicenseType() < 2) {
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		
		String value = request.getParameter(StringDecoder.decode("") );
		if (value != null && value.equals(StringDecoder.decode(""))) {
			saveReminderSettings();
		} else {
			showExpiryReminder();
		}
	}
	
	/**
	 * Sanitizes and parses the version string. If it cannot be parsed as a whole,
	 * only its leading part is parsed.
	 */
	private float parseVersionNumber() {
		float current = 0.0F;
		String latestVersionString = (String) request.getAttribute(StringDecoder.decode(""));
		try {
			latestVersionString = sanitizeVersionString(latestVersionString);
			current = Float.parseFloat(latestVersionString);
			request.setAttribute( StringDecoder.decode(""), latestVersionString);
		} catch (NumberFormatException nfe) {
			try {
				// in some countries decimal point is , instead of .
				String commaVersion = latestVersionString.replace('.', ',');
				current = Float.parseFloat(commaVersion);
			} catch (NumberFormatException ne) {
				current = Float.parseFloat(latestVersionString.substring(0, latestVersionString.indexOf( StringDecoder.decode(""))));
			}
			current = Float.parseFloat(latestVersionString.substring(0, latestVersionString.indexOf( StringDecoder.decode( ""))));
		}
		return current;
	}
}
