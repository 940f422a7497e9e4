package com.velronia.commons.util.net.pop3.server;

import java.io.File;
import java.util.List;

/***
 * Used by the Pop3Server class to communicate with
 * 1. The Pop3 server   -   In case the handler wishes to pass information back to it
 * 2. User interface    -   In case the handler wishes to display a message
 *
 */
public interface Pop3ServerConsumer
{

   /**
    * Result codes returned by authenticate; as interface fields they are implicitly static and
    * final.
    */
   public int AUTH_RESPONSE_INCORRECT_PASS = 0;
   public int AUTH_RESPONSE_OK = 1;
   /**
    * This is a separate outcome from a wrong password, so callers must not treat every non-OK
    * result as bad credentials.
    */
   public int AUTH_RESPONSE_UNABLE_TO_LOCK = 2;

   /**
    * Returns an integer indicating the result of the login attempt. Values can be
    *   - AUTH_RESPONSE_OK
    *   - AUTH_RESPONSE_INCORRECT_PASS
    *   - AUTH_RESPONSE_UNABLE_TO_LOCK
    */
   public int authenticate( String userName, String password, String remoteIP, boolean sslEnabled );

   /**
    * Returns an integer indicating the result of the APOP login attempt.
    *
    */
   public int authenticateAPOP( String userName, String timestamp, String checksum, String remoteIP, boolean sslEnabled );

   /**
    * Receives whether SSL is active, so an implementation can return a different list for each
    * case.
    */
   public List<String> getCapabilities( boolean SSLStarted );

   /**
    * Reports whether STLS is turned on for this consumer.
    */
   public boolean isSTARTTLSEnabled();

   /**
    * Returns the file corresponding to the message
    *
    * @param number Message number for which we need to return the data. The first message is indexed by 1
    */
   public File getMessage( int number );

   /**
    * Returns the number of messages and their total size.
    */
   public PopStatHolder getStatistics();

   /**
    * Returns the list of messages.  If the parameter
    * is supplied, the list is returned just for that message
    */
   public List<Integer> getMessageList( int messageNumber );

   /**
    * Deletes the list of messages specified by the parameter.  The message numbers start with 1 (NOT 0)
    */
   public void deleteMessages( List<Integer> numbers );

   /***
    * Returns the Uid (as suggested by RFC 1939) of the specified message
    * or all the messages if parameter was -1.
    */
   public List<String> getMessageUID( int messageNumber );

   /***
    * Displays the error. Useful for situations, for example, when the POP3 server
    * is unable to establish a connection and needs to communicate it
    */
   public void displayError( String theMessage );

   /***
    * Informs whoever may be running the server that the file
    * has been processed.
    */
   public void fileProcessed( File processedFile );

   /***
    * Called when the POP server has finished its work.
    */
   public void close();

}
