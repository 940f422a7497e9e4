/*
 * Shows a support-expiry reminder to installations whose license type is at least 2, or saves a
 * reminder setting when the action asks for it. Showing the page reads the expiry time from
 * UpdateManager, sets pricing and expiry attributes, and parses a days-left attribute; when that
 * value is zero or less, the request gets a server error instead. After a page is dispatched, a
 * background thread waits 1,200,000 ms (20 minutes), clears UpdateManager's last fetch and reads
 * the expiry again.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.UpdateManager;

import unnamed.StringDecoder;

public class SupportExpReminder extends SyncrifyHandler {

	/**
	 * Reads the days-left attribute after setPricingAttributes has run in showExpiry. trimToNumber
	 * turns its first non-digit into a point before parsing, so "12,5" becomes "12.5" and yields
	 * 12.5. The normalised text is then stored under a decoded attribute name.
	 */
	private float parseDaysLeft() {
		
		String days = (String) request.getAttribute(StringDecoder.xorDecode(""));
		try {
			days = trimToNumber(days);
			float ret = Float.parseFloat(days);
			request.setAttribute(StringDecoder.xorDecode(""), new StringBuilder().insert(0, days).toString());
			return ret;
		} catch (NumberFormatException nfe) {
			String str = days.replace('.', ',');
			try {
				Float.parseFloat(str);
			} catch (NumberFormatException nfe1) {
				Float.parseFloat(days.substring(0, days.indexOf(StringDecoder.xorDecode(""))));
			}
			return Float.parseFloat(days.substring(0, days.indexOf(StringDecoder.xorDecode(""))));
		}
	}
	

	private void showExpiry() {
		final long exp = UpdateManager.getInstance().getExpiryTime();
		UpdateManager.getInstance().setPricingAttributes(request, 15);
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		
		// A past expiry time sets one decoded value on the attribute; otherwise the attribute is
		// the empty string.
		if (exp < System.currentTimeMillis()) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		} else 
			request.setAttribute(StringDecoder.xorDecode(""), "");

		float daysLeft = parseDaysLeft();
		// A non-positive count is logged and answered with a server error, so neither the page nor
		// the reset thread follows.
		if (daysLeft <= 0) {
			LoggingFW.log ( 40000, this, StringDecoder.xorDecode(""));
			displayInternalServerError();
			return;
		}
		request.setAttribute("", CommonUtil.formatDate(exp));
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		
		dispatchToJsp(StringDecoder.xorDecode(""));
		// Called after dispatch, so starting the waiting thread does not hold up rendering. Each
		// page view starts its own thread.
		scheduleReset();
	}

	private void scheduleReset() {
		// The sleep is 1,200,000 ms, i.e. 20 minutes. An interrupt ends the thread without
		// resetting the fetch.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(1200000L);
					UpdateManager.getInstance().resetLastFetch();
					UpdateManager.getInstance().getExpiryTime();
				} catch (InterruptedException e) {
				}
			}
		};
		new Thread(runnable).start();
	}

	private void saveReminderConfig() {

		try {
			// Updates the decoded key in place, or adds it with type code 4 when setConfigValue
			// returns false, then saves. An InvalidInputException is only logged, and the text
			// reply is sent either way.
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))) {
				AppConfig.getInstance().addConfigValue(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), (short) 4);
			}
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log ( 40000, this, StringDecoder.xorDecode(""));
		}
		displayText(StringDecoder.xorDecode(""));
	}

	// Replaces the first non-digit character with a decimal point
	private String trimToNumber ( String str ){
		
		// Only the first non-digit is changed, and everything after it is kept. An all-digit
		// string comes back unchanged, and an empty string gives an empty string.
		int pos = 0;
		char [] chars = str.toCharArray();
		for ( ; pos < chars.length; pos ++ ){
			if ( !Character.isDigit(chars[pos]) ){
				chars[pos] = '.';
				break;
			}
		}
		
		return new String(chars);
	}
	
	@Override
	protected void dealWithIt() {
		
		// License types below 2 get an error page and nothing else.
		int license = new LicenseManager().getLicenseType();
		if ( license < 2){
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return;
		}

		String action = null;
		if ((action = request.getParameter(StringDecoder.xorDecode(""))) != null && action.equals(StringDecoder.xorDecode(""))) {
			saveReminderConfig();
			return;
		}

		showExpiry();
	}
}
