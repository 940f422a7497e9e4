package com.velronia.syntail.license;

import com.velronia.commons.util.TimeFormatter;
import com.velronia.commons.util.Tokenizer;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;
import com.velronia.sradef.util.IpAddresses;
import com.velronia.sradef.util.VersionManager;

/**
 * Displays the About page
 *
 */
public final class LicenseAboutHandler extends WorkerHandler {

	@Override
	public final boolean handle() {
		request.setAttribute("showAjaxTail", "true");
		
		request.setAttribute("hideForms", "true");		// Hide all forms. We will just show the About page all by itself
		String serialNumber = AppConfig.getInstance().getStringValue("sn", "N/A");
		
		// Load company
		request.setAttribute("company", AppConfig.getInstance().getStringValue("company", "Not Registered"));
		
		String username = worker.getCurrentUserName();
		// A null user name becomes empty, so equalsIgnoreCase below cannot throw.
		if (username==null) username = "";		
		// The serial number is exposed only to a user named admin, in any letter case, connecting
		// from a local address.
		if (IpAddresses.isLocalAddress(request.getRemoteAddr()) && username.equalsIgnoreCase("admin")) {
			request.setAttribute("serialNumber", serialNumber);
		}	
		
		// Determine if this is a trial product
		long trialStart;
		
		boolean isTrial;
		// The worker's level (its only number) 2 or higher starts out as a trial. Only a Professional edition below clears
		// this.
		if (worker.getAuthorizationLevel()>=2) isTrial = true;
		else isTrial = false;
		// Only serials of 31 or 41 characters are parsed. In a 31-character serial, '2' at index
		// 15 means Professional. A 41-character serial needs six dash-separated tokens.
		if (serialNumber.length()==31 || serialNumber.length()==41) {
			if (serialNumber.length()==31) {
				request.setAttribute("edition", (serialNumber.toCharArray()[15]=='2'? "Professional":"Trial"));
			}
			else {
				Tokenizer tokens = new Tokenizer (serialNumber, "-");
				if (tokens.countTokens()==6) {
					request.setAttribute("edition", (tokens.getToken(1).startsWith("TLLT")?"Trial":"Professional"));
				}
				else request.setAttribute("edition", "N/A");
			}
			if (request.getAttribute("edition")!=null && request.getAttribute("edition").equals("Professional")) isTrial = false;
		}
		else {
			request.setAttribute("edition", "N/A");
		}
		
		request.setAttribute("selectedTab", "About");
		
		// Display information about trial version
		if (isTrial) {
			request.setAttribute("showPurchase", "true");
			
			// 30L keeps the product in long. 30 days is 2,592,000,000 ms, which exceeds
			// Integer.MAX_VALUE of 2,147,483,647.
			long threshold =System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000);// One month ago, in milliseconds
			long days;
			try {
				// A non-numeric stored value throws here. The catch then leaves edition as already
				// set, and showPurchase stays true.
				trialStart = Long.parseLong(AppConfig.getInstance().getStringValue(TimeFormatter.decode("drte"), "-1"));
				// The default -1 fails the 2000 check, and a start older than 30 days fails the
				// threshold.
				if (trialStart>2000 && trialStart>=threshold) {			
					// Integer division truncates, so a start 10.7 days ago gives 30 - 10 = 20
					// days.
					days = 30 - ((System.currentTimeMillis() - trialStart)/(24*60*60*1000));
					request.setAttribute("edition", TimeFormatter.decode(" - k`hqS") + days + TimeFormatter.decode("sedk )r(rx`c "));
				}
				else {
					request.setAttribute("edition", TimeFormatter.decode("=a/;cdqhowD=a; k`hqS"));														
				}
			}
			catch (Exception e) {
				// Just return the status quo - it is a trial version;
			}
		}
		
		request.setAttribute("version", VersionManager.getInstance().getFullVersion());
		dispatchToJsp("About.jsp");
		return true;
	}
	
}
