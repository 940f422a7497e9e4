package com.velronia.commons.util.net.smtp;

/**
 * Singleton class that calls its watchers when an attempt to send an email via TLS succeeds or fails.
 */

public class StartTlsStatusMgr {
	private static StartTlsStatusMgr singleton = null;
	
	private StartTlsCommunicationWatcher watcher;
	
	/**
	 * Hide constructor
	 */
	private StartTlsStatusMgr(){/*EMPTY*/}
	/**
	 *  Return singleton instance of this class
	 */
	public static StartTlsStatusMgr getInstance(){
		if( singleton == null )
			singleton = new StartTlsStatusMgr();
		return singleton;
	}
	
	/**
	 * Notifies caller that a message was successfully sent to the specified smtp host
	 * @param sender Email address of the sender
	 * @param recipient Recipient's address
	 * @param tlsUsed False is returned if an email was sent but without once less or more hops engaging in TLS.
	 * @param fr If tlsUsed was set to false, this parameter will contain the reason it was not used.
	 */
	public void logSuccess( String sender, String recipient, String host, boolean tlsUsed, TLSFailureReason fr ){
		if (watcher != null)watcher.logSuccess(sender, recipient, host, tlsUsed, fr);
	}
	
	/**
	 * Notifies caller that a message was not successfully sent via TLS
	 * @param sender Email address of the sender
	 * @param recipient Recipient's address
	 * @param fr If tlsUsed was set to false, this parameter will contain the reason it was not used.
	 */
	public void logFailure( String sender, String recipient, String host, TLSFailureReason fr ){
		if (watcher != null)watcher.logFailure(sender, recipient, host, fr);
	}

	public void setWatcher(StartTlsCommunicationWatcher watcher) {
		this.watcher = watcher;
	}

}
