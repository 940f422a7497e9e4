/*
 * Sends a test email to the stored admin address and shows the result on TipPage.jsp, with at most
 * one attempt every 10 seconds.
 */
package com.velronia.syntail.handler;

import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.WorkerHandler;

public class Mailer extends WorkerHandler {

	/**
	 * Static, so shared by every Mailer; starting at 0 lets the first request through.
	 */
	private static long lastSentTime = 0L;
	private static String lastMessage = null;
	
	
	/**
	 * Handle the operation
	 */
	@Override
	public boolean handle() {
		sendTestEmail();
		return true;
	}
	

	/**
	 * Sends a test email to the admin; requests within 10 seconds of the
	 * previous one only show the previous result
	 */
	private synchronized void sendTestEmail() {
		// Example: an attempt at time t, then a request at t+4000, gives 4000 < 10000, so the
		// previous result is shown again and no email is sent.
		if( (System.currentTimeMillis() - lastSentTime) < 10000) {
			request.setAttribute("pageContents", lastMessage);
			dispatchToJsp("TipPage.jsp");
			return;
		}

		// Set before sending, so a failed attempt also starts the 10-second window.
		lastSentTime = System.currentTimeMillis();
		LoggingFW.log(10000, "Mailer", "Sending test email. Request received from " + request.getRemoteAddr());
		
		// =======================
		// Send a Test Email
		// =======================
		JavaMailWrapper m = getMailer("SynTail Tester");
		String adminEmail = AppConfig.getInstance().getStringValue("adminEmail");
		try {
			LoggingFW.log(20000, this, "Sending a test email to admin (" + adminEmail + ")");
			m.sendMessage(adminEmail, "", "", "Test email from SynTail", "This is a test email sent from SynTail. Request received from " + request.getRemoteAddr());
			lastMessage = "Test email sent successfully sent to <b>" + adminEmail + "</b>";
			request.setAttribute("pageContents", lastMessage);
	 		dispatchToJsp("TipPage.jsp");
		} catch (Exception exc) {
			// Any exception becomes the stored failure message, which later throttled requests
			// repeat.
			LoggingFW.log(40000, this, "Unable to send email. Error: " + exc.getMessage());
			lastMessage = "Unable to send a test email to" + adminEmail + ". Error: " + exc.getMessage();
			request.setAttribute("pageContents", lastMessage);
	 		dispatchToJsp("TipPage.jsp");
		}		
	}


}
