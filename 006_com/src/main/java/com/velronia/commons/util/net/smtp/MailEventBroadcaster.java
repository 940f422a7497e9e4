package com.velronia.commons.util.net.smtp;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.logging.LoggingFW;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * This class handles broadcasting of mail events to the registered listeners.
 * 
 * @see MailEventListener
 */
public class MailEventBroadcaster {

   private List<MailEventListener> listeners;
   private static MailEventBroadcaster instance = null;
   
   /**
    * Initializes the class
    */
   private MailEventBroadcaster() {
      listeners = new ArrayList<MailEventListener>();
   }
   
   /**
    * Adds a listener that wants to receive information about mail events.
    * @param listener The listener interface
    */
   public void addListener(MailEventListener listener) {
      listeners.add(listener);
   }

   /**
    * @param listener The listener interface
    * @return Returns true if successfully removed; false otherwise
    */
   public boolean removeListener(MailEventListener listener) {
      return listeners.remove(listener);
   }

   public static MailEventBroadcaster getInstance() {
      if (instance == null) {
         instance = new MailEventBroadcaster();
      }
      return instance;
   }

   /**
    * Notifies the listeners of a change
    * @param userid User ID of the mailbox
    * @param messageId The message
    * @param event Name of the event
    * @param recipient Recipient
    * @param detail Additional information
    */
   public void notifyMailEvent(String userid, MailMessage2 messageId, String event, String recipient, String detail) {
      for (MailEventListener listener : listeners) {
         try {
            listener.onMailEvent(userid, messageId, event, recipient, detail);
         }
         catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
         }
      }         
   }

   /**
    * Notifies the listeners of a flagged change
    * @param userid Mailbox ID
    * @param messageId The message
    * @param event Event that occurred on the server
    * @param recipient Recipient's address
    * @param synced If true, message was synced. Otherwise, it was deleted
    * @param deleteIfSynced If the message should be deleted if it was synced
    */
   public void notifyMailEventFlagged(String userid, MailMessage2 messageId, String event, String recipient, boolean synced, boolean deleteIfSynced) {
      for (MailEventListener listener : listeners) {
         try {
            listener.onMailEventFlagged(userid, messageId, event, recipient, synced, deleteIfSynced);
         }
         catch (Throwable e) {
            LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
         }
      }         
   }
}
