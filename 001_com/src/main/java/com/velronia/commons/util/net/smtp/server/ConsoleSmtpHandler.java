/*
 * Acts as an SmtpHandler that reports every received message on standard output, writes its raw
 * bytes to a file named by a decoded constant, and sends errors to standard error. It never asks
 * for authentication and never resolves a mailbox, so SmtpSession records every recipient it is
 * given.
 */
package com.velronia.commons.util.net.smtp.server;

import com.velronia.commons.util.TGlob;

import java.util.List;

import unnamed.StringDecoder;

public class ConsoleSmtpHandler implements SmtpHandler {

	@Override
	public boolean checkCredentials(String clientName, String password) {
		// The password is ignored. Only a user name equal to one decoded constant passes, compared
		// without regard to case, and a null name fails.
		if( clientName != null && clientName.equalsIgnoreCase(StringDecoder.decode(""))) {
			return true;
		}
		
		return false;
	}

	@Override
	public boolean isAcceptingMail() {
		return true;
	}

	@Override
	public void reportError( String message ) {
		System.err.println( message );
	}
	
	@Override
	public String storeMessage(String client, String remoteAddress, String mailFrom, List< String> recipients, String subject, byte[] raw) {
	    System.out.println(new StringBuilder(StringDecoder.decode("")).append(remoteAddress).append(StringDecoder.decode("")).append(mailFrom).append(StringDecoder.decode("")).append(subject).toString());
		System.out.println(new String(raw));
		TGlob.saveBytesToFile(StringDecoder.decode(""), raw);
		// An empty result counts as success, because SmtpSession.readDataBody copies only
		// non-blank results into its error buffer.
		return "";
	}
	
	@Override
	public boolean isAuthRequired() {
	  // Returning false also makes SmtpSession.readDataBody keep the body in memory instead of a
	  // temp file.
	  return false;
	}
	
	@Override
	public String lookupMailbox(String client, String addr, String recipient) {
		// A null result makes SmtpSession.handleRcptTo record the recipient instead of replying
		// with a mapped address.
		return null;
	}
	
}
