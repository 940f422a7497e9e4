/*
 * A standalone program that connects to a mail store configured through the JVM system properties,
 * opens one folder read-write, and prints the content of each message the folder reports as added.
 * The anonymous listener does the printing whenever the store fires an added-messages event. The
 * main thread loops forever, asking for the message count every ten minutes, which gives the
 * provider a chance to notice new mail and fire that event. Any exception during setup or in the
 * loop is printed, and main returns.
 */
package com.velronia.xeams.pop3;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

/**
 * This is a test program to check Mail Folder events.
 */
public class MailFolderWatcher {
 public static void main(String[] args) {

  try {

   Properties mailProperties = System.getProperties();
   Session session = Session.getDefaultInstance(mailProperties, null);
   // Uses the default mail server properties...
   Store store = session.getStore("");
   store.connect(unnamed.h.k(""), unnamed.h.k(""), "");
   // Open the Folder
   Folder folder = store.getFolder(unnamed.h.k(""));
   // When the folder is absent, the program prints a line and exits with status 1 before it opens
   // anything.
   if (folder == null || !folder.exists()) {
    System.out.println(unnamed.h.k(""));
    System.exit(1);
   }
   folder.open(Folder.READ_WRITE);

   folder.addMessageCountListener(new MessageCountAdapter() {
    public void messagesAdded(MessageCountEvent event) {
     Message[] messages = event.getMessages();
     System.out.println(unnamed.h.k("") + messages.length + unnamed.h.k(""));
     for (int i = 0; i < messages.length; i++) {
      try {
       DataHandler dh;
       InputStream is;
       int c;
       is = (dh = messages[i].getDataHandler()).getInputStream();
       while ((c = is.read()) != -1) {
        System.out.write(c);
       }
      } catch (IOException ioex) {
       ioex.printStackTrace();
      } catch (MessagingException mex) {
       mex.printStackTrace();
      }
     }
    }
   });

   //Listen for new message events
   for (;;) {
    // The pause is 10 * 60 * 1000 = 600000 ms, so the folder is polled once every ten minutes.
    Thread.sleep(10 * 60 * 1000);
    folder.getMessageCount();
   }
  } catch (Exception ex) {
   ex.printStackTrace();
  }
 }
}
