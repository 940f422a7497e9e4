package com.velronia.commons.util.net.smtp.server;

import java.util.List;

/**
 * Interface that need to be implemented in order to send/receive messages from SMTP Server.
 * 
 */
public interface SmtpServerConsumer {

	/**
	 * Logic to authenticate a user.
	 * @param userID user ID
	 * @param password password associated with the user id.
	 * @return <code>true</code> If the user is valid, <code>false</code> otherwise.
	 */
	public boolean authenticate( String userID, String password );
	
	/**
	 * Displays error messages.
	 * @param errorMessage message to display
	 */
	public void displayError( String errorMessage );

	/**
	 * Logic to handle an email message.
	 * @param userID user ID
	 * @param ipAddress IP address of the connected client
	 * @param from A single from email address
	 * @param recipients List containing one or more "To" addresses
	 * @param subject Subject of the message
	 * @param body An encoded byte array containing the message
	 */
	public String handleMessage(String userID, String ipAddress, String from, List<String> recipients, String subject, byte[] body);
	
	/**
	 * Decides whether an email from the given sender is acceptable. This method will be called prior to 
	 * receiving the body of the message.
	 */
	public String isEmailAcceptable(String userID, String senderIP, String emailAddress);
	
	
	/**
	 * A flag to save the message to a temp. file
	 * @return <code>true</code> The server will save the message to a temp. file. <code>false</code> Handle the message
	 * 		received through the byte array.
	 */
	public boolean saveEmailToTempFile();
	
	
	/**
	 * Checks if the server supports the STARTTLS command
	 * @return <code>true</code> If the STARTTLS command is acceptable, <code>false</code> Otherwise
	 */
	public boolean isSTARTTLSSupported();
	
}
