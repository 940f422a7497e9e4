package com.velronia.commons.util.net.smtp;

/**
 * Implementer will get notified when there is a succesful or a failed communication with an SMTP server.
 * A success occurs when email is successfully sent over TLS.  
 * A failure occurs when TLS cannot be negotiated because of some problem.
 */
public interface StartTlsCommunicationWatcher {
	/**
	 * Notifies the caller that a message was successfully sent to the specified smtp host
	 * @param sender Email address of the sender
	 * @param recipient Recipient's address
	 * @param tlsUsed False is returned if an email was sent but without once less or more hops engaging in TLS.
	 * @param fr If tlsUsed was set to false, this parameter will contain the reason it was not used.
	 */
	public void logSuccess( String sender, String recipient, String host, boolean tlsUsed, TLSFailureReason fr );
	/**
	 * Notifies the caller that a message was not successfully sent via TLS
	 * @param sender Email address of the sender
	 * @param recipient Recipient's address
	 * @param fr If tlsUsed was set to false, this parameter will contain the reason it was not used.
	 */
	public void logFailure( String sender, String recipient, String host, TLSFailureReason fr );
}
