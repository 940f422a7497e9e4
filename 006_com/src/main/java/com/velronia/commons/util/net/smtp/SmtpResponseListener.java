package com.velronia.commons.util.net.smtp;

public interface SmtpResponseListener {

   /**
    * Called when the server sent a response to a previous command.
    * 
    * @param user User on whose behalf it is operating
    * @param event Event that occurred on the server
    * @param changeId Additional information
    * @param resp The SMTP response received
    */
   public void onResponse(String user, String event, String changeId, SmtpResponse resp);

   /**
    * Called when the server sent a response to a previous command.
    * 
    * @param user User on whose behalf it is operating
    * @param event Event that occurred on the server
    * @param changeId Additional information
    * @param syncAttempted Flag passed by the caller
    * @param resp The SMTP response received
    */
   public void onResponseFlagged(String user, String event, String changeId, boolean syncAttempted, SmtpResponse resp);
}
