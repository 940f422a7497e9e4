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

public class PlainTextToHtmlConverter {

     private static final String TAG = "MessageConverterPlainToHtml";
     public byte[] convert(MailMessage2 rawMessage) {

         try {
        	 ByteArrayInputStream bas = new ByteArrayInputStream(rawMessage.bytes);
        	 MimeMessage inMessage = Mailer.parseMessage(bas);
             String ctype = inMessage.getContentType();
             ContentType cType = new ContentType(ctype);

             LoggingFW.log(10000, TAG, StringDecoder.decode("") + cType.getBaseType());

             /*********************************************************************************
              * If the message itself is a HTML then no need to pass it through
              *********************************************************************************/
             if (   cType.getBaseType().equalsIgnoreCase("text/html") 
            		 || cType.getBaseType().equalsIgnoreCase(StringDecoder.decode(""))) {
                 return null;
             }

             /*********************************************************************************
              * If the message itself is a text, then escape the text and send it out as HTML 
              *********************************************************************************/
             if (cType.getBaseType().equalsIgnoreCase("text/plain")) {
                 escapeBodyPart(inMessage);
                 inMessage.saveChanges();
                 return Mailer.toBytes(inMessage);
             }

             /*********************************************************************************
              *  Preliminaries are done, the body is Multi Part, we process each section 
              *********************************************************************************/
             Object obj = inMessage.getContent();
             if (obj instanceof Multipart) {

                 Multipart parts = (Multipart)obj;
                 int limit = parts.getCount();
                 for (int i=0; i<limit; i++) {

                     BodyPart bp = parts.getBodyPart(i);
                     ctype = bp.getContentType();
                     cType = new ContentType(ctype);

                     /*********************************************************************************
                      * If there is any part that has HTML in it, no need to process the message. 
                      *********************************************************************************/
                     if (   cType.getBaseType().equalsIgnoreCase("text/html") 
                    		 || cType.getBaseType().equalsIgnoreCase(StringDecoder.decode(""))) {
                         return null;
                     } else if (cType.getBaseType().equalsIgnoreCase("text/plain")) {
                         escapeBodyPart(bp);
                         inMessage.saveChanges();
                         return Mailer.toBytes(inMessage);
                     } else {
                         LoggingFW.log(10000, TAG, StringDecoder.decode("") + cType.getBaseType());
                     }
                 }
             } else {
                 // The message body is not a multi part, not plain text not html do nothing
                 return null;
             }

         } catch (MessagingException e) {
             LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
         } catch (IOException e) {
             LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
         } catch(Throwable th){
             LoggingFW.log(40000, this, StringDecoder.decode("")+th.getClass().getName()+StringDecoder.decode("")+th.getMessage());
         }
         return null;
     }

     /*************************************************************************************
      * Escapes the text of the part and sets it back as HTML content
      * @param part
      * @return true if the content was replaced
      *************************************************************************************/
     boolean escapeBodyPart(Part part) {

         try {

             String content = (String) part.getContent();
             String escaped = StringEscapeUtils.escapeHtml(content);
             escaped = StringDecoder.decode("") + escaped + StringDecoder.decode("");
             part.setContent(escaped, "text/html");

             return true;
         } catch (IOException e) {
             LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
         } catch (MessagingException e) {
             LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
         }
         return false;
     }
 }
