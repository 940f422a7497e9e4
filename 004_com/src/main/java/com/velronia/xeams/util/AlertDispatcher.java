package com.velronia.xeams.util;

import com.velronia.commons.util.CallCounter;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.EntryWriter;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.zipstream.PlatformUtil;
import com.velronia.xeams.config.AppConfig;

import unnamed.StringDecoder;

/**
 * Send an alert regarding the number of pwd failures
 */
public class AlertDispatcher implements EntryWriter  {

	/**
	 * Logs a failed logon attempt.
	 */
	@Override public void write(String who, String address, String user, int calledHowMany, byte type) {
		String addl = "";
		if ( System.getProperty( "", "").equals( StringDecoder.decode( "")) )
			addl = StringDecoder.decode( "") + user;
		LoggingFW.log(10000, "", StringDecoder.decode( "") + who + StringDecoder.decode( "") + CallCounter.getInstance().typeName( type )  
			+ StringDecoder.decode( "") + calledHowMany + StringDecoder.decode( "") + address + addl);
	}

	/**
	 * Send an alert.
	 * @param subject subject
	 * @param aMessageToSend Additional message to send.
	 */
	public void sendMessage (String subject, String aMessageToSend) {
		sendMessageFlagged(subject, aMessageToSend, false);
	}
	
	/**
	 * Return the configured count, or 10 if it cannot be read
	 */
	@Override public int getCount() {
		try {
			return Integer.parseInt( System.getProperty( "", StringDecoder.decode( "")));
		} catch (Throwable e) {
			LoggingFW.log(40000, this, StringDecoder.decode( "") + e.getMessage());
		}
		return 10;
	}

	public void dispatchMessage (String subject, String message, boolean ignoreAlertPref, String attachmentName, String attachmentContent) {
		AdminMailer.getInstance().sendAdminMail(subject, message, ignoreAlertPref, attachmentName, attachmentContent);
	}


	/**
	 * Send a single report.
	 */
	private void sendReport (String who, int threshold, byte type) {
		int count = Integer.parseInt( System.getProperty( "", StringDecoder.decode( "")));
		String message = buildReportHeader () + StringDecoder.decode( "") + who 
						+ StringDecoder.decode( "") + StringDecoder.decode( "") + count + StringDecoder.decode( "") + StringDecoder.decode( "") + CallCounter.getInstance().typeName( type ) 
						+ StringDecoder.decode( "") + NetworkUtils.getHostName3() + StringDecoder.decode( "") + threshold + StringDecoder.decode( "") + StringDecoder.decode( "") 
						+	AlertManager.getInstance().getSuppressionText(AlertManager.AlertType.atIncorrectPwd, System.currentTimeMillis() + ( 1000 * 60 * 60 * 24 ) ) + "\r\n" 
						+ AlertManager.getInstance().getSuppressionText(AlertManager.AlertType.atIncorrectPwd, System.currentTimeMillis() + ( 1000 * 60 * 60 * 48 ) ) + "\r\n";

		sendMessage (StringDecoder.decode( ""), message);
	}
	
	/**
	 * Append
	 * @param who - Who performed the action
	 * @param detail - Detail information on what happened.
	 * @param user - Who logged on
	 * @param calledHowMany - His log on was called this many times
	 * @param type - Type of call
	 */
	@Override public void append2 (String who, String detail, String user, int calledHowMany, byte type) {
		String addl = "";
		if ( System.getProperty( "", "").equals( StringDecoder.decode( "")) )
			addl = StringDecoder.decode( "") + user;

		LoggingFW.log(10000, "", StringDecoder.decode( "") + who + StringDecoder.decode( "") + CallCounter.getInstance().typeName( type )  
			+ StringDecoder.decode( "") + calledHowMany + StringDecoder.decode( "") + detail + addl);

		// Send a report once the threshold is reached
		if ( calledHowMany == getSize()) {
			sendReport (who, calledHowMany, type);
			LoggingFW.log(10000, "", StringDecoder.decode( "") + who + "");
		}
	}

	/**
	 * Build the header of a report message
	 */
	public static String buildReportHeader () {
		String s = "\r\n";
		return StringDecoder.decode( "") + s + StringDecoder.decode( "") + s + StringDecoder.decode( "") + NetworkUtils.getHostName3()
 		+ s + StringDecoder.decode( "") + NetworkUtils.getLocalIp()
 		+ s + StringDecoder.decode( "") + s + s;
	}

	@Override public int getSize() {
		return AppConfig.getInstance().getIncorrectPasswordThreshold();
	}

	/**
	 * Sends a report from a separate thread a minute after being called
	 */
	public void scheduleReport () {
		if ( PlatformUtil.isLimitEnabled() )
			return;
		
		if ( System.getProperty( "", "").equalsIgnoreCase( StringDecoder.decode( "") ) )
			return;
		
		Runnable r = new Runnable () {
			@Override public void run() {
				TGlob.sleep( 1000 * 60);				// Wait for a minute
				String subject = StringDecoder.decode( "");
				String message = buildReportHeader ()
				+ StringDecoder.decode( "")
				+ StringDecoder.decode( "") + System.getProperty( StringDecoder.decode( ""));
				
				sendMessage (subject, message);				
			}
		};

		Thread t = new Thread (r);
		t.start();
	}

	public void sendMessageFlagged(String subject, String aMessageToSend, boolean bypass) {
		dispatchMessage(subject, aMessageToSend, bypass, null, null);
	}

}
