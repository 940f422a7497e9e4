package com.velronia.commons.util.net.smtp;

import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that forwards the outcome of sending a message to the registered
 * {@link SMTPClientEvent} listeners.
 */

public class SMTPClientEventNotifier {
	private static SMTPClientEventNotifier singleton = null;
	private List<SMTPClientEvent> listeners = new ArrayList<SMTPClientEvent>();
	
	/**
	 * Hide constructor.
	 */
	private SMTPClientEventNotifier() {/*EMPTY*/ };
	
	/**
	 *  Return singleton instance of this class
	 */
	public static SMTPClientEventNotifier getInstance(){
		if( singleton == null )
			singleton = new SMTPClientEventNotifier();
		return singleton;
	}
	
	////////////////////////////////////////////////////////////////////////
	// Listeners
	////////////////////////////////////////////////////////////////////////
	public void addListener(SMTPClientEvent aListener){
		listeners.add(aListener);
	}
	public boolean removeListener(SMTPClientEvent aListener){
		return listeners.remove(aListener); 
	}

	
	/**
	 * Notifies listeners that an email was sent. Errors thrown by a listener are logged
	 * and do not stop the remaining listeners.
	 */
	public void notifySuccess(String smtpServer, EmailBodyBytes rawEmailBytes, String to, String from, boolean isSecure, boolean viaHttp){
		for( SMTPClientEvent oneListener : listeners ) {
			try {
				oneListener.handleMessageSentSuccessfully(smtpServer, rawEmailBytes, to, from, isSecure, viaHttp);
			} catch (Throwable t){
				LoggingFW.log(40000, this, "Unable to send notification messages for a successful send for an email. " + t.getMessage() );
			}
		}
	}
        
        /**
         * Notifies listeners that an email wasn't sent.
         */
        public void notifyFailure(String smtpServer, EmailBodyBytes rawEmailBytes, String to, String from, String reason){
              for( SMTPClientEvent oneListener : listeners ) {
                      try {
                              oneListener.handleMessageSendFailed(smtpServer, rawEmailBytes, to, from, reason);
                      } catch (Throwable t){
                              LoggingFW.log(40000, this, "Unable to send notificatio messages for a successful send for an email. " + t.getMessage() );
                      }
              }
        }
}
