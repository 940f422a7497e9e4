/*
 * Indexes a message's header lines for DKIM, either from a parsed MimeMessage or from raw bytes.
 * Each full header line is stored under its lower-cased name, and every name is also kept in its
 * original spelling in message order. getFields(name) is then case-insensitive, and getFields()
 * gives the ordered names, with one entry per line, duplicates included.
 */
package com.velronia.commons.dkim;

import com.velronia.commons.net.mail.RawMessage;
import com.velronia.commons.util.FileUtil;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.james.jdkim.api.Headers;

import unnamed.StringDecoder;

final class MessageHeaders implements Headers
{
   /**
    * Values are whole header lines, name included, listed in the order they appear in the message.
    */
   private Map<String, List<String>>   headersByName = new HashMap<String, List<String>>();
   private List<String>                headerNames = new LinkedList<String>();

   // @impl Headers.getFields
   @Override
   public List<String> getFields( String name )
   {
      // Lower-casing the argument matches how keys are stored; a name with no headers yields null,
      // not an empty list.
      return headersByName.get( name.toLowerCase() );
   }

   // @impl Headers.getFields
   @Override
   public  List<String>  getFields()
   {
      return headerNames;
   }

   public String  getFirstHeader()
   {
      // Returns the first line stored under one fixed decoded key, or null when there is none.
      List<String> values = headersByName.get( StringDecoder.decode("") );
      if (values != null && values.size() > 0 )
         return values.get(0);
      return null;
   }

   @SuppressWarnings("unchecked")
   public MessageHeaders( MimeMessage message) throws MessagingException
   {
      for (Enumeration<String> e = message.getAllHeaderLines(); e.hasMoreElements();)
      {
         String headerLine = e.nextElement();
         int colon = headerLine.indexOf(':');
         // A line with no colon, or one that starts with a colon, aborts the whole build.
         if (colon <= 0) {
            throw new MessagingException(StringDecoder.decode("") + headerLine);
         }
         /* keep the properly spelt name */
         String name = headerLine.substring(0, colon).trim();
         String key = name.toLowerCase();
         headerNames.add( name );
         List<String> v = headersByName.get(key);
         if (v == null) {
            v = new LinkedList<String>();
            headersByName.put(key, v);
         }
         v.add( headerLine );
      }
   }

   @SuppressWarnings("unchecked")
   public MessageHeaders(byte [] mimeMessage) throws MessagingException
   {
      // The bytes become text and are parsed again by InternetHeaders, which reads only up to the
      // blank line.
      RawMessage m = new RawMessage(mimeMessage);
      String text = m.getText();
      InternetHeaders headers = new InternetHeaders(FileUtil.toInputStream(text));
      Enumeration<String> e = headers.getAllHeaderLines();
      while (e.hasMoreElements())
      {
         String headerLine = e.nextElement();
         int colon = headerLine.indexOf(':');
         // Unlike the MimeMessage constructor, lines with no colon are skipped, and a leading
         // colon gives an empty name.
         if (colon == -1)
            continue;
         /* keep the properly spelt name */
         String name = headerLine.substring(0, colon).trim();
         String key = name.toLowerCase();
         headerNames.add( name );
         List<String> v = headersByName.get(key);
         if (v == null) {
            v = new LinkedList<String>();
            headersByName.put(key, v);
         }
         v.add( headerLine );
      }
   }
}
