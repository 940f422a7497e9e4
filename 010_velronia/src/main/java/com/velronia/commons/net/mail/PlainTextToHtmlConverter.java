package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

/**
 * Utility class to convert plain text to html. 
 */
public class PlainTextToHtmlConverter 
{
   private static final String LOG_TAG = "MessageConverterPlainToHtml";
   
   /**
    * Converts the input message, which is in plain text format into its HTML equivalent, with HTML special characters escaped.
    * 
    * @param in The input message
    * @return The converted message as byte array. Null if no conversion is needed (e.g., it's already HTML) or if an error occurred
    */
   public byte [] convertToHtml (MailMessage in) 
   {
      try
      {
         
         MimeMessage mm = MimeWriter.parseMessage (new ByteArrayInputStream (in.content));
         
         String contentType = mm.getContentType ();
         ContentType cType = new ContentType (contentType);
         
         LoggingFW.log (10000, LOG_TAG, StringDecoder.decode ("") + cType.getBaseType ());
         if (cType.getBaseType ().equalsIgnoreCase ("text/html") || cType.getBaseType ().equalsIgnoreCase (StringDecoder.decode ("")))
            return null;
         
         if (cType.getBaseType ().equalsIgnoreCase ("text/plain"))
         {
            escapePartToHtml (mm);
            mm.saveChanges ();
            return MimeWriter.toByteArray (mm);            
         }
         
         Object ob = mm.getContent ();
         if (! (ob instanceof Multipart) )
            return null;
         
         Multipart mp = (Multipart) ob;         
         int numParts = mp.getCount ();
         BodyPart bp;
         for (int i=0; i<numParts; i++)
         {
            bp = mp.getBodyPart (i);
            contentType = bp.getContentType ();
            cType = new ContentType (contentType);
            
            if (cType.getBaseType ().equalsIgnoreCase ("text/html") || cType.getBaseType ().equalsIgnoreCase (StringDecoder.decode ("")))
               return null;
            
            if (cType.getBaseType ().equalsIgnoreCase ("text/plain"))
            {
               escapePartToHtml (bp);
               mm.saveChanges ();
               return MimeWriter.toByteArray (mm);
            }
            
            LoggingFW.log (10000, LOG_TAG, StringDecoder.decode ("") + cType.getBaseType ());
         }         
      }
      
      catch (MessagingException e)
      {
         LoggingFW.log (40000, this, StringDecoder.decode ("") + e.getMessage ());
         return null;
      }
      catch (IOException e)
      {
         LoggingFW.log (40000, this, StringDecoder.decode ("") + e.getMessage ());
         return null;
      }      
      catch (Throwable ae)
      {
         LoggingFW.log (40000, this, StringDecoder.decode ("") + ae.getClass ().getName () + StringDecoder.decode ("") + ae.getMessage ());
         return null;
      }
      return null;
   }

   /**
    * Converts the body of the part, which must be text/plain to text/html
    * 
    * @return TRUE if the body content was updated. It returns false otherwise
    */
   boolean escapePartToHtml (Part part)
   {
      String body;
      
      try
      {
         body = (String) part.getContent ();         
         body = StringEscapeUtils.escapeHtml (body);         
         part.setContent (StringDecoder.decode ("") + body + StringDecoder.decode (""), "text/html");
         return true;
      }
      catch (IOException e)
      {
         LoggingFW.log (40000, this, StringDecoder.decode ("") + e.getMessage ());
      }
      catch (MessagingException e)
      {
         LoggingFW.log (40000, this, StringDecoder.decode ("") + e.getMessage ());
      }
      return false;
   }   

}
