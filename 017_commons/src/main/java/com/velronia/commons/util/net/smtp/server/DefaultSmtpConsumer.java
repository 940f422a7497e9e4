/*
 * Minimal SmtpServerConsumer: authenticate accepts only the user ID "sampleuser", compared
 * case-insensitively. handleMessage prints the sender, subject and body to standard output, writes
 * the body through TGlob.saveBytesToFile to one fixed path, and returns an empty string.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.TGlob;

import java.util.List;

public class DefaultSmtpConsumer implements SmtpServerConsumer {
	public boolean authenticate(String userID, String password) {
		if ( userID != null && userID.equalsIgnoreCase( "sampleuser" ) ) {
			return true;
		}
		return false;
	}

	public void displayError(String errorMessage) {
		System.err.println(errorMessage);
	}

	public String handleMessage(String userID, String ipAddress, String from, List<String> recipients, String subject,
			byte[] body) {

		System.out.println("New message from " + ipAddress + " [" + from + "] " + subject);
		// Decodes the body bytes with the platform default charset.
		System.out.println(new String(body));
		TGlob.saveBytesToFile("/emailFile.eml", body);
		return "";
	}

	public String isEmailAcceptable(String userID, String senderIP, String emailAddress) {
		return null;
	}

	public boolean saveEmailToTempFile() {
		return false;
	}

	public boolean isSTARTTLSSupported() {
		return true;
	}
}
