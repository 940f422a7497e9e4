package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.FileUtils;

import java.util.List;

/**
 * A very simple SMTP handler. More robust handlers can be created that could carry out more
 * elaborate local implementation.
 * 
 *
 */
public class ConsoleSmtpHandler implements SmtpListener {

	
	/**
	 * Always returns a null (no error)
	 */
	@Override
	public String checkRecipient(String from, String to, String relayHost) {
		return null;
	}

	

	/**
	 * Reports that STARTTLS is offered.
	 */
	@Override
	public boolean offersStartTls() {
		
		return true;
	}



	/**
	 * Accepts the login only for one fixed user name; the password is not checked.
	 */
	@Override
	public boolean verifyLogin(String userName, String password) {
		if (userName != null && userName.equalsIgnoreCase(unnamed.I.d(""))) {
			return true;
		} else {
			return false;
		}
	}

	
	

	/**
	 * We prefer not to store the messages on the disk
	 */
	@Override
	public boolean isStoreOnDisk() {
		return false;
	}

	
	/**
	 * A very simple message handler to display the information received on the SMTP connection. It
	 * prints the envelope and the body to System.out and also writes the body to a file.
	 * @see SmtpListener#processMessage(String, String, String, List, String, byte[])
	 */
	@Override
	public String processMessage(String requestingIp, String from, String to, List<String> recipients, String subject, byte[] body) {
		System.out.println(unnamed.I.d("") + from + unnamed.I.d("") + to + unnamed.I.d("") + subject);
		System.out.println(new String(body));
		
		FileUtils.writeToFile(unnamed.I.d(""), body);					
		return "";
	}


	

	/**
	 * Log it to the system console
	 */
	@Override
	public void logEvent(String msg) {
		System.err.println(msg);		
	}

}
