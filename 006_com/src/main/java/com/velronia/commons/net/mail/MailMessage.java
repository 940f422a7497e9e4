/*
 * Holds one message as fetched: sequence number, subject, sender, flags, size, a body string
 * and/or raw content bytes, header text and an optional javax.mail Part. Body and content serve as
 * alternatives: getWrappedBody prefers a non-empty body and otherwise Base64-wraps content, while
 * getContentBytes prefers content. Header text is either set directly or built from a Part by
 * loadHeaders, and getHeader2 parses it anew on each lookup. decodedSubject, filled by
 * setDecodedSubject, also steers getContentBytes and getSourceKind.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.Base64Codec;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

public class MailMessage
{
   public static int counter = 0;
   
   public static int MODE_FULL = 2;
   public static int MODE_PARTIAL = 1;
   public static int MODE_NONE = 0;
   public static int MODE_DEFAULT = MODE_PARTIAL; // The default


   private int status;
   private boolean flagged;
   private String sender, subject;
   private String body;
   private byte[] content;
   private int size, sequence;
   private boolean complete;
   private String contentType;
   private String decodedSubject;
   private String fileName;
   private String messageId;
   private String rawHeaders;
   private Part part;


   public MailMessage( int sequence, String body, String subject, byte[] content )
   {
      this.sequence = sequence;
      this.body = body;
      // New messages start in MODE_NONE rather than MODE_DEFAULT, and only setStatus changes this.
      this.status = MODE_NONE;
      this.complete = false;
      this.content = content;
      if ( subject != null && subject.endsWith( unnamed.I.d("") ) )
      {
         this.subject = subject.substring( 0, subject.length() - 2 ); // Strip the two-character suffix
      } 
      else
      {
         // A null subject is stored as is, and getSubject reports it as an empty string.
         this.subject = subject;
      }
   }


   public void setPart(Part part)
   {
      this.part = part;
   }


   /**
    * The rawHeader is NOT decoded.
    */
   public String getHeader2( String name )
   {
      // rawHeaders is parsed again on every call, so the result reflects the latest setRawHeaders
      // or loadHeaders. It returns null when no headers are held, when they fail to parse, or when
      // the name is absent.
      if ( rawHeaders == null ) 
      {
         return null;
      }
      
      InternetHeaders headers;
      try
      {
         headers = new InternetHeaders( FileUtils.toInputStream(this.rawHeaders ) );
      } catch (MessagingException e)
      {
         return null;
      }
      return headers.getHeader( name, unnamed.I.d("") ); 
   }
   

   /**
    * Loads the raw (i.e. not-decoded) headers of the given part.
    */
   public void loadHeaders( Part part )
   {
      // A null part, or a MessagingException while reading, leaves rawHeaders as it was; the
      // exception is only logged. Only the header text is kept, not the part itself, which setPart
      // holds separately.
      if ( part == null )
      {
         return;
      }

      try
      {
         StringBuffer sb = new StringBuffer(1024);
         Enumeration headers = part.getAllHeaders();
         while ( headers.hasMoreElements() )
         {
            Header h = (Header) headers.nextElement();
            // Each header becomes one CRLF-terminated line, so getHeader2 can read the text back
            // through InternetHeaders.
            sb.append( h.getName() ).append( unnamed.I.d("") ).append( h.getValue() ).append( "\r\n" );
         }
         this.rawHeaders = sb.toString();

      } catch ( MessagingException e )
      {
         LoggingFW.log( 40000, this, unnamed.I.d("") + e.getMessage() );
      }
   }


   public boolean isComplete()
   {
      return complete;
   }


   public void setComplete( boolean complete )
   {
      this.complete = complete;
   }


   public void setContentType( String contentType )
   {
      this.contentType = contentType;
   }


   public String getMessageId()
   {
      return messageId;
   }


   public void setMessageId( String messageId )
   {
      this.messageId = messageId;
   }


   public byte[] getContentBytes()
   {
      // Content is returned unless it is null while a non-empty decoded subject is set. Only then
      // is body used, as UTF-8 bytes, or null if body is null. Example: content null,
      // decodedSubject "Hi" and body "abc" give the three bytes of abc; with decodedSubject null,
      // the same message returns null.
      if ( decodedSubject != null && decodedSubject.length() > 0 && content == null )
      {
         if ( body == null )
         {
            return null;
         }
         
         try
         {
            return body.getBytes( "UTF-8" );
         } 
         catch ( Throwable t )
         {
            return body.getBytes(); // Use default encoding
         }
      } 
      else
      {
         return content;
      }
   }


   public String getContentType()
   {
      return contentType;
   }


   public int getSequence()
   {
      return sequence;
   }


   public void setRawHeaders( String rawHeaders )
   {
      this.rawHeaders = rawHeaders;
   }


   public String getRawHeaders()
   {
      return rawHeaders;
   }


   public String getFileName()
   {
      return fileName;
   }


   public void setFileName( String fileName )
   {
      this.fileName = fileName;
   }


   public boolean isFlagged()
   {
      return flagged;
   }


   public void setFlagged( boolean flagged )
   {
      this.flagged = flagged;
   }


   public int getSize()
   {
      return size;
   }


   public void setSize( int size )
   {
      this.size = size;
   }


   public void setStatus( int status )
   {
      this.status = status;
   }


   public String getSender()
   {
      return sender;
   }


   public String getSubject()
   {
      if ( subject == null ) return "";
      return subject;
   }


   public void setSubject( String subject )
   {
      this.subject = subject;
   }


   public void setSender( String sender )
   {
      this.sender = sender;
   }


   public int getStatus()
   {
      return status;
   }


   public String getBody()
   {
      return body;
   }


   public String getWrappedBody()
   {
      // A non-empty body, or missing content, takes precedence and is returned with null turned
      // into an empty string. Otherwise content is Base64-encoded and broken into 72-character
      // lines.
      if ( this.content == null || ( body != null && body.length() > 0 ) ) 
      {
         if ( body == null ) return "";
         return body;
      }
 
      char[] chars = Base64Codec.encode( content );
      if ( chars == null ) return "";
      
      StringBuffer out = new StringBuffer( (chars.length + 500) );
      int maxLineLength = 72;
      for ( int i = 0; i < chars.length; i++ )
      {
         out.append( chars[i] );
         // A CRLF follows every character whose 1-based position is a multiple of 72. So 150
         // characters give lines of 72, 72 and 6, and exactly 144 characters end with a trailing
         // CRLF.
         if ( i > 0 && ( i + 1 ) % maxLineLength == 0 ) 
         {
            out.append( "\r\n" );
         }
      }
      return out.toString();
   }


   public void setBody( String body )
   {
      this.body = body;
   }


   /**
    * Replaces any existing content with a new zero-filled array and returns that same array for
    * the caller to fill. A negative size throws NegativeArraySizeException.
    */
   public byte[] allocateContent( int size )
   {
      content = new byte[size];
      return content;
   }


   /**
    * 
    * @return Returns the value of the charset parameter in the Content-Type header. Returns null if none.
    */
   public String getCharset()
   {
      // For a type such as text/plain; charset=UTF-8 the result is UTF-8. An unset, unparseable or
      // charset-less type gives null.
      if ( this.contentType == null ) return null;
      try
      {
         ContentType ct = new ContentType( this.contentType );
         return ct.getParameter( "charset" );
      } 
      catch ( ParseException ex )
      {
         return null;
      } 
      catch ( Throwable th )
      {
         return null;
      }
   }


   /**
    * @return Returns 1 if a sender is set, 2 if only a decoded subject is set, otherwise 0
    */
   public int getSourceKind()
   {
      // If both subject and From (sender) fields are present, use the sender unless it is blank

      if ((this.decodedSubject != null && !this.decodedSubject.isEmpty()) || (this.sender != null && !this.sender.isEmpty()))
      {

         // An empty string counts as unset for both fields. Example: sender "" with decodedSubject
         // "Re: x" reaches the inner test and gives 2, while sender "a@b" gives 1 whatever the
         // subject.
         if (this.sender == null || this.sender.isEmpty())
         {
            if (this.decodedSubject == null || this.decodedSubject.isEmpty())
            {
               return 0;
            } else
            {
               return 2;
            } 
         } else
         {
            return 1;
         } 
      } else
      {
         return 0;
      }
   }


   /**
    * MimeUtility.decodeText turns RFC 2047 encoded words into text, so =?UTF-8?Q?Caf=C3=A9?=
    * becomes Café, and plain text passes through unchanged.
    */
   public void setDecodedSubject( String value )
   {
      try
      {
         if (value == null)
         {
            this.decodedSubject = null;
         }
         else
         {
            this.decodedSubject = MimeUtility.decodeText(value);
         }
      } catch (UnsupportedEncodingException err)
      {
         this.decodedSubject = value; // Use the orig value
      } 
   }


   public String getDecodedSubject()
   {
      return decodedSubject;
   }


   public Part getPart()
   {
      return part;
   }
}
