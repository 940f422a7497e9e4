/*
 * Parses the header block of a raw message once, at construction, into javax.mail InternetHeaders,
 * then answers lookups by header name. Every getter goes through getHeaderValue, so each returns
 * null for an absent header. getDecodedSubject also passes the Subject value on to
 * SmtpClient.decodeHeader.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.net.smtp.SmtpClient;

import java.io.ByteArrayInputStream;

import javax.mail.internet.InternetHeaders;

public class HeaderParser
{
   private InternetHeaders headers = null;

   
   /**
    * A null array, or any Throwable from parsing, becomes InvalidInputException. InternetHeaders
    * stops at the first blank line or at end of stream, so a whole message may be passed and its
    * body is ignored.
    */
   public HeaderParser( byte[] bytes )
   throws InvalidInputException
   {
      if ( bytes == null ) throw new InvalidInputException(unnamed.I.d(""));
      
      try
      {
         headers = new InternetHeaders( new ByteArrayInputStream( bytes ) );
      } 
      catch (Throwable err)
      {
         throw new InvalidInputException(unnamed.I.d(""),err);
      }
   }


   public String getDecodedSubject()
   {
      return SmtpClient.decodeHeader( getHeaderValue( "Subject" ) );
   }


   public String getDefaultHeader()
   {
      return getHeaderValue( unnamed.I.d("") );
   }


   public String getEmptyNameValue()
   {
      return getHeaderValue( MailHeaderNames.EMPTY_VALUE_3 );
   }


   public String getEmptyNameHeader()
   {
      return getHeaderValue( MailHeaderNames.EMPTY_VALUE_2 );
   }


   public String getEnvelopeFrom()
   {
      return getHeaderValue( MailHeaderNames.ENVELOPE_FROM_HEADER );
   }


   public String getFrom()
   {
      return getHeaderValue( "From" );
   }


   public String getHeaderValue( String name )
   {
      if ( headers == null ) return null;
      // InternetHeaders matches the name without regard to case. Several occurrences of one header
      // come back joined by the given delimiter, and no occurrence gives null.
      return headers.getHeader( name, unnamed.I.d("") );
   }


   public String getRecipient()
   {
      return getHeaderValue( MailHeaderNames.RECIPIENT_HEADER );
   }
}
