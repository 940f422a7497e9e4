package com.velronia.commons.util.net.smtp;

import unnamed.StringDecoder;

public class MailMessage {

   private String subject;
   private StringBuffer body;
   private StringBuffer headers;
   private String recipient;
   private String sender;

   /**
    * Adds a header to be sent to recipients.
    * @param name Name of the header
    * @param value Value of the header
    */
   public void addHeader(String name, String value) {
      headers.append(name);
      headers.append(StringDecoder.decode(""));
      headers.append(value);
      headers.append('\n');
   }

   public String toString() {
      StringBuffer buff = new StringBuffer();

      // Headers
      if (headers.length() > 0) {
         buff.append(headers.toString());
      }

      // From, to, body and subject
      buff.append(StringDecoder.decode(""));
      buff.append(sender);
      buff.append(StringDecoder.decode(""));
      buff.append(recipient);
      if (body != null) {
         buff.append(StringDecoder.decode(""));
         buff.append(body.toString());
      }
      if (subject != null) {
         buff.append(StringDecoder.decode(""));
         buff.append(subject);
      }
      buff.append('\n');
      buff.append('\n');
      return buff.toString();
   }

   /**
    * Creates an object with the specified parameters
    * @param mailFrom E-mail address of the sender of the message
    * @param mailTo E-mail address of the recipient
    * @param subject Subject of the e-mail
    */
   public MailMessage(String mailFrom, String mailTo, String subject) {
      super();
      recipient = mailTo;
      sender = mailFrom;
      this.subject = subject;
      headers = new StringBuffer();
      body = null;
   }

   /**
    * Append the text for the body of the e-mail
    * @param text Text of the email
    */
   public void appendBody(String text) {
      // Initialize body lazily on the first append
      if (body == null) {
         body = new StringBuffer();
      } else {
         body.append("");
      }
      body.append(text);
   }
}
