/*
 * Callback for delivering an SmtpResult, with a plain form and a form that adds an expiry flag.
 */
package com.velronia.commons.util.net.smtp;

public interface SmtpResultListener {
	
	public void onResult (String requestedServer, String mailServer, String domain, SmtpResult result);

	public void onResultFlagged (String requestedServer, String mailServer, String domain, boolean isExpired, SmtpResult result);
}
