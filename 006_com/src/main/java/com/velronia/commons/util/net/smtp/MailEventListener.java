package com.velronia.commons.util.net.smtp;

import com.velronia.commons.net.mail.MailMessage2;

/**
 * Interface for listeners that are notified about email events.
 * 
 * @see MailEventBroadcaster
 */
public interface MailEventListener {
   
   static final String SLAVE_PREFIX = "slave:";

   /**
    * Called when an event occurs on a mail message
    * @param userid Mailbox ID
    * @param messageId The message
    * @param event Event that occurred on the server
    * @param recipient Recipient's address
    * @param detail Additional information
    */
   public void onMailEvent(String userid, MailMessage2 messageId, String event, String recipient, String detail);

   /**
    * Called when an event occurs on a mail message
    * @param userid Mailbox ID
    * @param messageId The message
    * @param event Event that occurred on the server
    * @param recipient Recipient's address
    * @param synced If true, message was synced. Otherwise, it was deleted
    * @param deleteIfSynced If the message should be deleted if it was synced
    */
   public void onMailEventFlagged(String userid, MailMessage2 messageId, String event, String recipient, boolean synced, boolean deleteIfSynced);
}
