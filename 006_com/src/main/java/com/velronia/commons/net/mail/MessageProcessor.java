/*
 * Rewrites the text of a message through a StringCodec: raw bytes are parsed into a MimeMessage
 * and given header overrides, then processMessage runs the codec over the body. Plain text goes
 * through encode and HTML through decode, and processMultipart walks nested multiparts
 * recursively. The result is serialized again only if some text changed; otherwise, or when
 * parsing fails, processBytes returns null.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.net.httpclient.NameValuePair;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

/**
 * Applies a StringCodec to the text parts of a message
 */
public class MessageProcessor
{
   /**
    * @param bytes
    * @param codec
    * @param lstSetHeader Headers to add or replace before processing
    * @return Returns the processed message bytes, or null if nothing was converted
    */
   public byte[] processBytes( byte[] bytes, StringCodec codec, List<NameValuePair> lstSetHeader ) 
   {
      // A null bytes array throws NullPointerException here, outside the try block, because the
      // stream constructor reads its length.
      ByteArrayInputStream bin = new ByteArrayInputStream( bytes );
      
      try
      {
         MimeMessage msg = Mailer.parseMessage( bin );
         Iterator<NameValuePair> iter = null;
         // Each listed header is added when absent and otherwise replaced, with setHeader
         // discarding all earlier values of that name. Header edits alone produce no output, since
         // null is returned unless some text was converted.
         if ( lstSetHeader != null && lstSetHeader.size() > 0 )
         {
            iter = lstSetHeader.iterator();
            while ( iter.hasNext() )
            {
               NameValuePair nvp = (NameValuePair) iter.next();
               if ( msg.getHeader( nvp.getName(), unnamed.I.d("") ) == null )
               {
                  msg.addHeader( nvp.getName(), MailMessage2.encodeUtf8Word( nvp.getValue() ) );
               }
               else
               {
                  msg.setHeader( nvp.getName(), MailMessage2.encodeUtf8Word( nvp.getValue() ) );
               }
            }
         }
         
         if ( !processMessage( msg, codec ) )
         {
            return null;
         }
         else 
         {
            return Mailer.toBytes( msg );
         }
      } 
      catch (MessagingException ex)
      {
         LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
      }
      
      return null;
   }

   /**
    * @param msg
    * @param codec
    * @return Returns true if any text was converted. The changes are saved in that case.
    */
   public boolean processMessage( MimeMessage msg, StringCodec codec )
   {
      boolean b = false;
      try
      {
         Object obj = msg.getContent();
         // Only a single-part body whose content is a String is handled here. The type test
         // matches substrings, so text/plain; charset=... counts, and text/plain is tried before
         // text/html.
         if ( obj instanceof String )
         {
            String strContentType = msg.getContentType();
            if ( strContentType == null ) {
               strContentType = "text/plain";  // Assume plain text
            }
            
            // Use charset encoding of the outermost content-type only.   
            String strConvertedText = null;
            if ( strContentType.toLowerCase().indexOf( "text/plain" ) >= 0 ) {
               strConvertedText = codec.encode( (String) obj );
            }
            else if ( strContentType.toLowerCase().indexOf( "text/html" ) >= 0 )
            {
               strConvertedText = codec.decode( (String) obj );
            }
            else {
               // Other String content, for a type neither plain nor html, is kept as is but still
               // counts as converted, so the message is rewritten.
               strConvertedText = (String) obj;
            }

            if ( strConvertedText != null )
            {
               // Reuses the full original Content-Type string, parameters included.
               msg.setContent( strConvertedText, strContentType );  
               b = true;
            }
         }
         else if ( obj instanceof Multipart )
         {
            b = processMultipart((Multipart) obj, codec );
         }
         
         // saveChanges runs only when something changed, so that headers derived from the new
         // content are updated before Mailer.toBytes serializes the message.
         if ( b )
         {
            msg.saveChanges();
         }
      } catch (IOException e)
      {
         LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
      } 
      catch (MessagingException ex)
      {
         LoggingFW.log(40000, this, unnamed.I.d("") + ex.getMessage());
      }
      return b;
   }


   /**
    * @param multipart
    * @param codec
    * @return Returns true if any part was processed
    * @throws MessagingException
    * @throws IOException
    */
   public boolean processMultipart(Multipart multipart, StringCodec codec ) 
   throws MessagingException, IOException
   {
      boolean b = false;
      MimeBodyPart mp = null;
      BodyPart bp = null;

      for ( int i = 0; i < multipart.getCount(); i++ )
      {
         bp = (BodyPart) multipart.getBodyPart(i);
         // Any disposition, inline or attachment, exempts the part. Nested multiparts recurse
         // under the same rules, and parts that are not MimeBodyPart are left alone.
         if ( bp.getDisposition() == null )  // skip parts with a disposition
         {
            if ( bp instanceof MimeBodyPart )
            {
               mp = (MimeBodyPart) bp;
               if ( mp.getContent() instanceof  Multipart ) 
               {
                  if ( processMultipart( ((Multipart) mp.getContent()), codec ) )
                  {
                     b = true;
                  }
               } 
               else if ( mp.isMimeType("text/plain") )
               {
                  String strConvertedText =  codec.encode( (String) mp.getContent() );   ;
                  // A null result from the codec means no conversion: the part is left as is and
                  // does not count toward the return value.
                  if ( strConvertedText != null )
                  {
                     b = true;
                     mp.setContent( strConvertedText, "text/plain" );
                  }
               }
               else if ( mp.isMimeType("text/html"))
               {
                  String strConvertedText =  codec.decode((String) mp.getContent());
                  if ( strConvertedText != null )
                  {
                     b = true;
                     mp.setContent( strConvertedText, "text/html" );
                  }
               }
            }
         }
      }
      
      return b;
   }
}
