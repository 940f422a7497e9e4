package com.velronia.commons.net.mail;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

import unnamed.StringDecoder;

/**
 * Provides utility functions for accessing/manipulating the message (i.e in a MailMessage object). Note that this
 * class is NOT synchronized and care should be taken to ensure thread safety.
 */
public class MailMessage
{
   /** Contains the raw message */
   protected byte[] content;

   /** Cached character set taken from the Content-Type header */
   public String charset = null;

   private final static String LOG_TAG = "LastEmailLine";

   public MailMessage ()
   {
   }

   public MailMessage (byte[] content)
   {
      this.content = content;
   }

   public MailMessage (File f) throws IOException
   {
      this (FileUtil.readFile (f));
   }

   public byte[] getContent ()
   {
      return content;
   }

   public void setContent (byte[] content)
   {
      this.content = content;
   }

   /**
    * Returns the header of the email as a string. It is possible that this could be large in size...not very efficient.
    */
   public String getHeaderString ()
   {      
      int headerEndsHere = findHeaderEnd ();
      String charEncoding = System.getProperty (StringDecoder.decode (""), "UTF-8");
      return new String (content, 0, headerEndsHere, Charset.forName (charEncoding));
   }

   /**
    * Parses the header (as passed), and changes or adds the header under consideration. For example, if the header
    * is "To: someone@example.com\r\n Other: value\r\n"
    * 
    * rewriteHeaders (headers, "To", "to1@example.com,to2@example.com", true);
    * 
    * Will result in: "To: to1@example.com,to2@example.com\r\n Other: value\r\n" Internally this uses javax mail classes.
    * Returns null if any error is encountered. Since this function merely returns the string of the header, it is up
    * to the caller to call setHeaders.
    * 
    * @param headers
    *           The current headers
    * @param headerField
    *           The field to add or update
    * @param headerValue
    *           The value to use to add or update
    * @param add
    *           When true, a header that is not found in the headers gets added. When false, a missing header is not
    *           added and null is returned
    * @return The new set of headers, or null if nothing was changed or headerField was null
    */
   String rewriteHeaders (String headers, String headerField, String headerValue, boolean add)
   {
      if (headerField == null)
         return null;
      if (headerValue == null)
         headerValue = "";

      InternetHeaders parser;
      boolean done = false;
      int NEEDED_EXTRA = headerField.length () + 1;
      try
      {
         parser = new InternetHeaders (FileUtil.toInputStream (headers));
         headerValue = FileUtil.replaceLineBreaks (headerValue, " ");
         headerValue = MimeUtility.fold (NEEDED_EXTRA, headerValue);

         if (parser.getHeader (headerField) == null)
         {
            if (add)
            {
               parser.addHeader (headerField, headerValue);
               done = true;
            }
         }
         else
         {
            parser.setHeader (headerField, headerValue);
            done = true;
         }
         if (done)
         {
            headers = "";
            for (Enumeration t = parser.getAllHeaderLines (); t.hasMoreElements ();)
            {
               headers += (String) t.nextElement () + "\r\n";
            }
            return headers;
         }
      }
      catch (MessagingException exp)
      {
         ;
      }
      return null;

   }

   public boolean replaceHeaderLines (String headerField, String newValue, boolean add)
   {
      boolean changed = false;

      final String CRLF = "\r\n";
      headerField = headerField.trim ().endsWith (StringDecoder.decode ("")) ? headerField.trim () : headerField.trim () + StringDecoder.decode ("");
       
      String headers = getHeaderString ();
      String lowerHeaderField = headerField.toLowerCase ();
      StringBuffer result = new StringBuffer (headers.length () + 255);
      LineNumberReader reader = new LineNumberReader (new StringReader (headers));
      try
      {
         while (true)
         {
            String line = null;
            line = reader.readLine ();
            if (line == null)
               break;

            if (line.toLowerCase ().startsWith (lowerHeaderField))
            {
               result.append (headerField).append (" ").append (newValue).append (CRLF);
               changed = true;
            }
            else
            {
               result.append (line).append (CRLF);
            }
         }
      }
      catch (IOException e)
      {}

      if ((changed == false) && (add == true))
      {
         headers = result.toString ().trim ();
         result.setLength (0);
         result.append (headers).append (CRLF).append (headerField).append (newValue).append (CRLF);
         changed = true;
      }

      if (changed)
      {
         setHeaders (result.toString ());
      }
      return changed;
   }

   /**
    * Encodes the string according to 2047 requirements, using UTF-8
    * 
    * @param str
    *           Plain text
    * @return Encoded version of the text
    */
   public static String encodeHeaderText (String str)
   {
      try
      {
         return MimeUtility.encodeText (str, "UTF-8", StringDecoder.decode (""));
      }
      catch (UnsupportedEncodingException exp)
      {
         return str;
      }
   }

   /**
    * Encodes the string according to the requested (provided) charset
    * 
    * @param str
    *           Plain text
    * @return Encoded version of the text
    */
   public String encodeHeaderTextWithCharset (String str, String charEncoding)
   {
      try
      {
         return MimeUtility.encodeText (str, charEncoding, StringDecoder.decode (""));       
      }
      catch (UnsupportedEncodingException exp)
      {
         return str;
      }
   }

   /**
    * Determines if the subject needs to be encoded. If it does, then encodes it and sets it OTHERWISE it does nothing.
    * Requires content charset (in Content-Type) to be specified. If charset is not specified, it returns false
    * 
    * @param raw
    *           Raw headers to parse
    * @return TRUE If header was updated
    */
   public boolean encodeSubjectOf (String raw)
   {
      if (System.getProperty (StringDecoder.decode (""), "false").equals ("false"))
         return false;

      if (raw == null)
         return false;

      String charset = getContentCharset ();
      if (charset == null || charset.isEmpty ())
         return false;

      InternetHeaders headers;
      try
      {
         headers = new InternetHeaders (FileUtil.toInputStream (raw));
      }
      catch (MessagingException e)
      {
         LoggingFW.log (40000, this, StringDecoder.decode ("") + raw);
         return false;
      }

      String subject = headers.getHeader ("Subject", StringDecoder.decode (""));
      String encodedSubject = encodeHeaderTextWithCharset (subject, charset);

      if (!subject.equalsIgnoreCase (encodedSubject))
      {
         setHeaderValue ("Subject", encodedSubject, false);
         return true;
      }
      else
      {
         return false;
      }
   }

   /**
    * Given a string, this assumes the entire string is the raw email message. The message can contain the BODY as well.
    * Attempt is made to parse the headers and extract the Content-Type. The 'charset' portion (if provided) is
    * returned and cached.
    * 
    * @param raw
    *           The message to parse. This can contain message body; however, it will parse only up to the headers
    * @return The value for Content-Type -> charset= attribute. if attribute is not present or header is not present,
    *         returns an empty string.
    */
   private String parseCharset (String raw)
   {
      InternetHeaders headers;
      try
      {
         headers = new InternetHeaders (FileUtil.toInputStream (raw));
      }
      catch (MessagingException e)
      {
         charset = "";
         return charset;
      }

      String type = headers.getHeader ("Content-Type", StringDecoder.decode (""));
      if (type == null || type.length () == 0)
      {
         charset = "";
         return charset;
      }

      charset = MimeWriter.getCharset (type);
      return charset;
   }

   /**
    * Returns the character set used in the message. Internally parseCharset is called.
    * 
    * @return the value of charset (param) in Content-Type header
    */
   public String getContentCharset ()
   {
      if (charset != null)
         return charset;

      String hdr = getHeaderString ();
      charset = parseCharset (hdr);

      return charset;
   }


   /**
    * Returns the header field value. The input string is assumed to contain the headers. If a MessagingException
    * occurs, the result is an empty string (no exception is thrown)
    * 
    * @param hdr
    * @param key
    * @return the first value of the header, or an empty string
    */
   public static String getHeaderValue (String hdr, String key)
   {
      try
      {
         InternetHeaders headers = new InternetHeaders (FileUtil.toInputStream (hdr));
         String v [] = headers.getHeader (key);
         if (v == null || v.length == 0)
            return "";

         return v [0];
      }
      catch (MessagingException exp)
      {
         ;
      }
      return "";

   }

   /**
    * Returns an integer value of the header. If the header value is not specified, 0 is returned.
    */
   public int getHeaderInt ()
   {
      String raw = getHeaderString ();
      if (raw == null)
         return 0;

      String value = getHeaderValue (raw, "");
      int numValue = FileUtil.parseInt (value, 0);
      return numValue;
   }

   /**
    * Sets or overwrites the header in the email message with the specified value.
    * 
    * @param name
    *           header to change
    * @param value
    *           value to set
    * @param ifDifferent
    *           when false, a header that does not exist yet is not added
    * @return TRUE if the headers were rewritten
    */
   public boolean setHeaderValue (String name, String value, boolean ifDifferent)
   {
      String modifiedRaw = rewriteHeaders (getHeaderString (), name, value, ifDifferent);
      if (modifiedRaw != null)
      {
         setHeaders (modifiedRaw);
         return true;
      }
      return false;
   }

   /**
    * Sets the header, adding it when it does not exist yet
    */
   public boolean setHeader (String name, String value)
   {
      return setHeaderValue (name, value, true);
   }

   /**
    * Returns the index just past the blank line (CRLF CRLF) that ends the headers
    */
   public int findHeaderEnd ()
   {     
      int i = 0, state = 0;
      final int max = content.length;
      for (; i < max; i++)
      {
         if (content [i] == 13)
         {
            if (state == 0)
               state++;
            if (state == 2)
               state++;
         }
         else if (content [i] == 10)
         {
            if (state == 1)
               state++;
            if (state == 3) // Return the index following the final LF
               return i + 1;
         }
         else
            state = 0;
      }

      // If we reach here, that means we did NOT find the double CRLF
      return i;
   }

   public List<String> getAddressHeaders (int type)
   {
      List<String> result = new ArrayList<String> ();
      String parsedHeaders = getHeaderString ();
      if (parsedHeaders == null)
         return result;

      InternetHeaders ih = null;
      try
      {
         ih = new InternetHeaders (FileUtil.toInputStream (parsedHeaders));
      }
      catch (MessagingException e)
      {
         LoggingFW.log (30000, this, StringDecoder.decode ("") + parsedHeaders);
         return result;
      }

      if (type == 0 || type == 1)
         result.addAll (parseAddresses (ih.getHeader ("", StringDecoder.decode (""))));

      if (type == 0 || type == 1)
         result.addAll (parseAddresses (ih.getHeader ("", StringDecoder.decode (""))));

      if (type == 0 || type == 1)
         result.addAll (parseAddresses (ih.getHeader ("", StringDecoder.decode (""))));
      return result;
   }

   /**
    * Parses the addresses from InternetAddress class; extracts their EMAIL address (this removes quoted stuff etc) and
    * returns the address in LOWER case
    * 
    * @param addresses
    * @return
    */
   List<String> parseAddresses (String addresses)
   {
      List<String> result = new ArrayList<String> ();
      if (addresses == null || addresses.isEmpty ())
         return result;

      InternetAddress iAddr;
      for (Iterator it = FileUtil.splitAddresses (addresses).iterator (); it.hasNext ();)
      {
         String a = (String) it.next ();
         try
         {
            iAddr = new InternetAddress (a);
            result.add (iAddr.getAddress ().toLowerCase ());
         }
         catch (AddressException e1)
         {
            // Ignore the exception
         }
      }
      return result;

   }

   public String getBodyString ()
   {
      int messageBodyStartsAt = findHeaderEnd ();
      return new String (content).substring (messageBodyStartsAt, content.length);
   }

   public byte [] getBodyBytes ()
   {
      int messageBodyStartsAt = findHeaderEnd ();
      return Arrays.copyOfRange (content, messageBodyStartsAt, content.length);  
   }

   /**
    * Writes out the message in dot-stuffed format
    * 
    * @param os
    * @return The number of bytes written to the stream
    */
   public long writeDotStuffed (OutputStream os)
   {
      long bytesWritten = 0L;
      ByteArrayInputStream bais = new ByteArrayInputStream (content);

      byte [] dotStuffedCrLf = new byte [] {
            46, 46, 13, 10                          /* For the leading . */
      };
      byte [] dotCrLf = new byte [] {
            46, 13, 10
      };
      byte [] crlfDotCrLf = new byte [] {
            13, 10, 46, 13, 10
      };

      byte [] lastLineSent = null;
      byte [] lineBytes = null;
      boolean lastLineSentHasCRLF = false;

      while (true)
      {
         lineBytes = readLineBytes (bais);
         if (lineBytes == null)
            break;

         // Check if the line needs dot stuffing...
         if (lineBytes.length >= 2 && lineBytes [0] == '.')
         {
            byte [] tmp = new byte [lineBytes.length + 1];
            System.arraycopy (lineBytes, 0, tmp, 1, lineBytes.length);
            tmp [0] = '.';
            lineBytes = tmp;
         }

         lastLineSentHasCRLF = false;
         // If the line ends with CRLF
         if (lineBytes.length >= 2 && lineBytes [lineBytes.length - 2] == 13 && lineBytes [lineBytes.length - 1] == 10)
         {
            lastLineSentHasCRLF = true;
         }

         try
         {
            if (lineBytes.length == 2 && lineBytes [0] == '.' && lineBytes [1] == 13)
            {
               // Changing
               // .
               // To
               // ..\r\n
               os.write (dotStuffedCrLf);
               bytesWritten += dotStuffedCrLf.length;
            }
            // If the line contains more than char, then we need to check if
            // 2nd char is a CR
            else if (lineBytes.length == 3 && lineBytes [0] == '.' && lineBytes [1] == 13 && lineBytes [2] == 10)
            {
               // Changing
               // .
               // To
               // ..\r\n
               os.write (dotStuffedCrLf);
               bytesWritten += dotStuffedCrLf.length;
            }
            else
            {
               os.write (lineBytes);
               bytesWritten += lineBytes.length;
            }
         }
         catch (IOException e)
         {
            // Ignore
         }
         lastLineSent = lineBytes;
      }

      try
      {
         if (LoggingFW.isDebugEnabled (LOG_TAG))
         {
            LoggingFW.log (10000, LOG_TAG, StringDecoder.decode ("") + FileUtil.bytesToString (lastLineSent, StringDecoder.decode ("")) + StringDecoder.decode (""));
         }
         if (lastLineSentHasCRLF)
         {
            os.write (dotCrLf);
            bytesWritten += dotCrLf.length;
         }
         else
         {
            os.write (crlfDotCrLf);
            bytesWritten += crlfDotCrLf.length;
         }
      }
      catch (IOException e)
      {
         // Ignore
      }
      return bytesWritten;
   }

   /**
    * Saves the current email into a file. Typically used for debugging purposes
    * 
    */
   public void saveToFile ()
   {
      if ((new File (StringDecoder.decode (""))).exists ())
      {
         FileUtil.writeFile (new File (StringDecoder.decode ("")), content);
      }
   }

   public void setHeaders (String headers)
   {
      int headerEnd = findHeaderEnd ();
      headers = headers.trim () + StringDecoder.decode ("");
      int estimatedSize = headers.length () + this.content.length - headerEnd;
      ByteArrayOutputStream baos = new ByteArrayOutputStream (estimatedSize);
      try
      {
         baos.write (headers.getBytes ("UTF-8"));
         baos.write (this.content, headerEnd, this.content.length - headerEnd);
         int expectedSize = headers.length () + this.content.length - headerEnd;
         content = baos.toByteArray ();
         if (content.length != expectedSize && LoggingFW.isDebugEnabled (this))
         {
            LoggingFW.log (10000, this, StringDecoder.decode ("") + expectedSize + StringDecoder.decode ("") + content.length + StringDecoder.decode ("") + headerEnd + StringDecoder.decode ("") + headers + StringDecoder.decode ("") + (content.length > 4096 ? new String (content, 0, 4096) : new String (content)));
         }
      }
      catch (IOException e)
      {
         LoggingFW.log (40000, this, StringDecoder.decode ("") + e.getMessage (), e);
      }
   }

   public byte [] readLineBytes (ByteArrayInputStream bais)
   {
      int prevCRFound = 0;
      int c;
      int bytesRead = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
      while (true)
      {
         c = bais.read ();
         if (c == -1)
            break;
         bytesRead++;
         if (c == 13)
         {
            prevCRFound = 1;
            baos.write (c);
            continue;
         }
         else if (c == 10)
         {
            if (prevCRFound == 0)
            {
               baos.write (13);
            }
            baos.write (c);
            break;
         }
         else if (prevCRFound == 1)
         {
            LoggingFW.log (40000, this, StringDecoder.decode (""));
            break;
         }
         else
            baos.write (c);
      }
      if (bytesRead == 0)
         return null;
      return baos.toByteArray ();
   }

   /**
    * Removes the header passed. If the header does not exist, nothing is changed If multiple headers exist, all header
    * values are removed.
    * 
    * @param hdr
    *           Name of header (trailing colon is optional)
    * @return FALSE; the result does not tell whether a header was removed
    */
   public boolean removeHeader (String hdr)
   {
      if (hdr == null || hdr.length () == 0)
         return false;

      int colonIndex = hdr.indexOf (':');
      if (colonIndex >= 0)
         hdr = hdr.substring (0, colonIndex);

      String headers = getHeaderString ();
      InternetHeaders parser;
      try
      {
         parser = new InternetHeaders (FileUtil.toInputStream (headers));
         if (parser.getHeader (hdr) == null)
            return false;

         parser.removeHeader (hdr);

         headers = "";
         for (Enumeration t = parser.getAllHeaderLines (); t.hasMoreElements ();)
         {
            headers += (String) t.nextElement () + "\r\n";
         }

         setHeaders (headers);
         return false;
      }
      catch (MessagingException e)
      {
         LoggingFW.log (40000, this, StringDecoder.decode ("") + hdr + StringDecoder.decode ("") + e.getMessage ());
         return false;
      }
   }

}
