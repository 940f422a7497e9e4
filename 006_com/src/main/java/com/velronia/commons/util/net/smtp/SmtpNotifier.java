/*
 * A process-wide singleton that forwards SMTP response events to at most one SmtpResponseListener.
 * Events dispatched while no listener is set are silently dropped.
 */
package com.velronia.commons.util.net.smtp;

public class SmtpNotifier {

   private static SmtpNotifier instance = null;
   private SmtpResponseListener listener;

   public static SmtpNotifier getInstance() {
      if (instance == null) {
         instance = new SmtpNotifier();
      }
      return instance;
   }

   private SmtpNotifier() {
      // Do nothing
   }   

   public void dispatchEventFlagged(String uid, String event, String detail, boolean syncInProgress, SmtpResponse resp) {
      if (listener != null) {
         listener.onResponseFlagged(uid, event, detail, syncInProgress, resp);
      }
   }

   public void dispatchEvent(String uid, String event, String detail, SmtpResponse resp) {
      if (listener != null) {
         listener.onResponse(uid, event, detail, resp);
      }
   }

   /**
    * Replaces any earlier listener. Passing null turns dispatch off.
    */
   public void setListener(SmtpResponseListener smtpClientListener) {
      listener = smtpClientListener;
   }

}
