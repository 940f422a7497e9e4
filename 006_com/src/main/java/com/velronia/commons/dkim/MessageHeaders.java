package com.velronia.commons.dkim;

import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.util.CommonUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.james.jdkim.api.Headers;

/**
 * Header lines of a message, indexed by their lowercased names, for DKIM processing.
 */
final class MessageHeaders implements Headers {

   // spotless:off
   /** Map of headers by name. The key is lowercased since headers are case-insensitive */
   private Map<String, List<String>> headersByName = new HashMap<String, List<String>>();

   /** List of header names */
   private List<String> fieldNames = new LinkedList<String>();
   // spotless:on
      
   public MessageHeaders (MimeMessage msg) throws MessagingException {

      Enumeration<String> allHeaders = msg.getAllHeaderLines ();
      while (allHeaders.hasMoreElements ()) {
         String line = allHeaders.nextElement ();
         int idx = line.indexOf (':');
         if (idx <= 0) {
            throw new MessagingException (unnamed.I.d("") + line);
         }
         String name = line.substring (0, idx).trim ();
         String key = name.toLowerCase ();
         fieldNames.add (name);
         List<String> values = headersByName.get (key);
         if (values == null) {
            values = new LinkedList <String> ();
            headersByName.put (key, values);
         }
         values.add (line);
      }
   } // MessageHeaders ()

   /**
    * Builds the headers from the raw bytes of a message.
    */
   public MessageHeaders (byte[] emlContent) throws MessagingException {

      String str = new MailMessage2 (emlContent).getHeaderBlock ();
      InternetHeaders ihd = new InternetHeaders (CommonUtil.toInputStream (str));
      for (Enumeration<?> headers = ihd.getAllHeaderLines (); headers.hasMoreElements ();) {
         String line = (String)headers.nextElement ();
         int idx = line.indexOf (':');
         if (idx == -1) {
            continue;                                                                             //  We are not interested in lines that do not look like a header
         }
         String name = line.substring (0, idx).trim ();
         String key = name.toLowerCase ();
         fieldNames.add (name);
         List<String> values = headersByName.get (key);
         if (values == null) {
            values = new LinkedList <String> ();
            headersByName.put (key, values);
         }
         values.add (line);
      }
   } // MessageHeaders ()


   public String getFirstValue () {
      List<String> l = headersByName.get (unnamed.I.d(""));
      if (l != null && l.size () > 0) {
         return (String)l.get (0);
      }
      return null;
   }

   /**
    * Get the values for a header field.
    * 
    * @param name the name of the header field
    * 
    * @return header values
    */
   @Override
   public List<String> getFields (String name) {
      return headersByName.get (name.toLowerCase ());
   }

   /**
    * Get all the header fields.
    * 
    * @return all the headers
    */
   @Override
   public List<String> getFields () {
      return fieldNames;
   }

} // class MessageHeaders
