/*
 * Pulls pieces out of a raw MIME message given as a stream or a byte array: the body, the bytes or
 * text of parts chosen by a content-type prefix, single headers and the full header list. Streams
 * become JavaMail MimeMessage objects through parseMimeMessage, and MimeUtils supplies their body
 * parts. MailMessage2 splits raw bytes into a header block and a body. Most failures are logged
 * and returned as null or an empty string, so callers must check results. The few instance methods
 * are reached through getInstance.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailMessage2;
import com.velronia.commons.net.mail.MessagePart;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

import unnamed.StringDecoder;

/**
 * Utility class to get the primary text and other details from a MIME message specified as a byte array.
 *
 */
public class MimeMessageUtils {
    
    /**
     * Source name passed to the logger by every method here except getHeaderFromBytes.
     */
    private static final String LOG_SOURCE = "com.velronia.commons.util.net.imap.server.o";

    private static MimeMessageUtils instance = null;
    
    
    private MimeMessageUtils() {        
    }
    
    
    /**
     * Returns the raw bytes of the parts whose identifier starts with the supplied part identifier.
     * A null or empty identifier returns the body bytes.
     */
    public static byte[] getPartBytes( InputStream is, String partId) {        
        
        // Without a part identifier the whole stream is taken as one message, and only its body
        // bytes are returned.
        if( partId == null || partId.length() == 0 ) {
            return readBodyBytes(is);        
        }
        
        MimeMessage message = parseMimeMessage(is);
        
        List<BodyPart2> parts;
        try {
            parts = MimeUtils.getBodyParts(message);
        } catch( IOException e) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage(), e);
            return null;
        } catch( MessagingException e) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage(), e);
            return null;
        }
        
        List<BodyPart2> matchingParts = new ArrayList<BodyPart2>();
        for( int i=0; i<parts.size(); i++) { 
            BodyPart2 bodyPart = (BodyPart2)parts.get(i);
            // Matching is a prefix test on the content type, so an identifier of text/ picks both
            // text/plain and text/html parts.
            if( bodyPart.getContentType().startsWith( partId)) {
                matchingParts.add(bodyPart);
            }
        }
        
        // No match gives null and one match gives that part's bytes unframed. Several matches are
        // framed as below.
        if( matchingParts.size() == 0 ) { 
            return null;
        } else if( matchingParts.size() == 1 ) { 
            BodyPart2 thePart = (BodyPart2)matchingParts.get(0);
            return MimeUtils.readPartBytes(thePart);
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            for( int i=0; i<matchingParts.size(); i++) { 
                BodyPart2 bodyPart = (BodyPart2)matchingParts.get(i);
                byte[] bytes = MimeUtils.readPartBytes(bodyPart);
             
                String separator;  
                try {
                    // Each part with content is written as its formatted header, CRLF, then its
                    // bytes. Every part, empty or not, is then followed by CRLF, its content
                    // subtype and CRLF.
                    if( bytes != null && bytes.length > 0 ) {
                        separator = MimeUtils.formatPartHeader( bodyPart.getMimePart()) + "\r\n";
                        baos.write( separator.getBytes());
                        baos.write( bytes);
                    }              
                    separator = "\r\n" + bodyPart.getContentSubtype() + "\r\n";  
                    baos.write( separator.getBytes());
                } catch( IOException e) {
                    // A write error is logged, and the loop carries on with the next part.
                    LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("") + e.getMessage());
                }
            }
            
            return baos.toByteArray();
        }

    }    
    
    
    /**
     * Returns an empty array when no matching part is found.
     */
    public static byte[] getPartBytesOrEmpty( byte[] bytes, String partId) {     
        byte[] result = getPartBytes( new ByteArrayInputStream(bytes), partId);
        // Maps every null result of getPartBytes, including a failed body read, to an empty array.
        return result == null ? new byte[0]: result;
    }
    
    
    
    /**
     * Returns the header text of the message part whose suffix starts with the supplied prefix.
     */
    public static String findHeaderValue ( InputStream is, String headerPrefix) {
        
        // A null or empty prefix, or the identifier 1, gives an empty string without parsing.
        if( headerPrefix == null || headerPrefix.length() == 0 || headerPrefix.equals("1") ) { 
            return "";
        }
        
        // Cuts the prefix at the first occurrence of a decoded marker, searched in a lowercased
        // copy so it is found in any case. The prefix must contain the marker, because an index of
        // -1 makes substring throw.
        headerPrefix = headerPrefix.substring(0, headerPrefix.toLowerCase().indexOf(StringDecoder.decode("")));
        
        MimeMessage message = parseMimeMessage(is);        
        Vector<MessagePart> messageParts = new Vector<MessagePart>(10);  
        try {
            EmailAddressUtil.collectMessageParts(message, messageParts);
        } catch (VelroniaException e) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage(), e);
            return "";
        }
        
        // The first part whose suffix starts with the shortened prefix wins, and its header text
        // is returned trimmed.
        for( int i=0; i<messageParts.size(); i++) {
            MessagePart thePart = (MessagePart)messageParts.get(i);
            if( thePart.getSuffix().startsWith( headerPrefix)) {
                String h = thePart.getHeaderText().trim();
                return h;
            }
        }        
        return "";
        
    }
    
    
    
    public static String findHeaderValueFromBytes( byte[] bytes, String headerPrefix) {
        return findHeaderValue( new ByteArrayInputStream(bytes), headerPrefix);
    }
    
    
    
    public String sanitize( String str) {
        // Both replacements apply to every occurrence, in this order; the second one targets
        // double-quote characters.
        str = TGlob.replaceStr(str, StringDecoder.decode(""), StringDecoder.decode(""));
        str = TGlob.replaceStr(str, "\"", StringDecoder.decode(""));
        return str;
    }
    

    
    /**
     * Reads the stream fully and returns the body bytes of the message.
     */
    public static byte[] readBodyBytes(InputStream is) {                
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The stream is read to its end before MailMessage2 splits off the body, so the whole
            // message is held in memory.
            IOUtils.copy(is, baos);
            return extractBodyBytes(baos.toByteArray());
        } catch( IOException e) {
            LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode(""));
        }
        return null;
    }
    

    
    public String removeQuotes( String str) {
        String s = str;
        
        // Strips at most one quote from each end, each checked separately. A lone quote becomes an
        // empty string, and an unbalanced leading quote is still removed.
        if( s.startsWith( "\"") ) {
            s = s.substring( 1);            
        }
        if( s.endsWith( "\"") ) {
            s = s.substring( 0, s.length() - 1);
        }
        return s;
    }
    
    
    
    /**
     * Returns the named header from the header block of the supplied raw message.
     */
    public static String getHeaderFromBytes( byte[] rawText, String name) {
        
        String headers = new MailMessage2(rawText).getHeaderBlock();
        
        try {
            InternetHeaders mimeHeaders = new InternetHeaders( TGlob.strToInputStream(headers));
            // A header missing from the block gives an empty string instead of null.
            String s = mimeHeaders.getHeader( name) == null ? "" : mimeHeaders.getHeader( name, "");
            return s;
        } catch( MessagingException e) {
            LoggingFW.log(40000, e, StringDecoder.decode(""), e);
        }
        
        return "";
        
    }
    
    
    
    /**
     * Returns the named header from already parsed headers.
     */
    public static String getHeader3( InternetHeaders mimeHeaders, String name) {        
        // Unlike getHeaderFromBytes, this has no null check, so a missing header is not turned
        // into an empty string.
        return mimeHeaders.getHeader( name, "");
    }
    
    
    
    public static String extractText(byte[] rawText) {
        // Returns the header block, not the body text.
        return new MailMessage2(rawText).getHeaderBlock();
    }
    
    
    
    /**
     * Returns the body bytes of the supplied raw message.
     */
    public static byte[] extractBodyBytes( byte[] bytes) {
        return new MailMessage2(bytes).getBodyBytes();        
    }    

    

    /**
     * Returns the text of the parts whose identifier starts with the supplied part identifier.
     * A null or empty identifier returns the body text.
     */
    public static String extractPartText( byte[] rawText, String partId) { 
        
        if( partId == null || partId.length() == 0 ) {
            return extractPrimaryText(rawText);
        }
        
        MimeMessage mMessage = parseMimeMessage(new ByteArrayInputStream(rawText));       
                
        List<BodyPart2> parts;
        try {
            parts = MimeUtils.getBodyParts(mMessage);
        } catch( IOException e) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage(), e);
            return "";
        } catch( MessagingException e) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage(), e);
            return "";
        }
        
        // Selection follows getPartBytes, a prefix match on the content type, but no match gives
        // an empty string instead of null.
        List<BodyPart2> matchingParts = new ArrayList<BodyPart2>();
        for( int i=0; i<parts.size(); i++) { 
            BodyPart2 bodyPart = (BodyPart2)parts.get(i);
            if( bodyPart.getContentType().startsWith( partId)) {
                matchingParts.add(bodyPart);
            }
        }
        
        if( matchingParts.size() == 0 ) { 
            return "";
        } else if( matchingParts.size() == 1 ) {
        	        	
            BodyPart2 thePart = (BodyPart2)matchingParts.get(0);
            
            String text = MimeUtils.readPartText( thePart);
            
            // A single part's text is forced to the length getDepth reports. With a depth of 10
            // and 7 characters of text, three spaces are appended; with a depth of 5, only the
            // first 5 characters are kept.
            if( thePart.getDepth() != text.length() ) {
            	LoggingFW.log( 20000, LOG_SOURCE, StringDecoder.decode("") + thePart.getDepth() + StringDecoder.decode("") + text.length());
                if( thePart.getDepth() > text.length() ) {
                    int n = thePart.getDepth() - text.length();
                    text = text + TGlob.padString( "", n, ' ');    // pad up to the expected size
                } else {
                    text = text.substring( 0, thePart.getDepth());
                }
            }
            
            return text;
            
        } else {
            // Several parts are joined with the same framing getPartBytes uses, built here as
            // text.
            StringBuffer sb = new StringBuffer(4096);
            for( int i=0; i<matchingParts.size(); i++) { 
                BodyPart2 bodyPart = (BodyPart2)matchingParts.get(i);
                String text = MimeUtils.readPartText(bodyPart);
                if( text != null && text.length() > 0 ) {
                    sb.append( MimeUtils.formatPartHeader( bodyPart.getMimePart())).append("\r\n");
                    sb.append( text);
                }         
                sb.append("\r\n");
                sb.append(bodyPart.getContentSubtype()).append("\r\n");
            }
            return sb.toString();
        }
    }

    
    

    public static String extractPrimaryText( byte[] bytes) {
        return new MailMessage2(bytes).getBody();
    }

    

    public static String extractPrimaryTextFromStream( InputStream is) {
        try {
            // Reads the whole stream into an array first; a read failure gives an empty string.
            return extractPrimaryText( TGlob.inputStreamToBytes( is));        //not memory efficient
        } catch( IOException e) {
            LoggingFW.log(40000, LOG_SOURCE, e.getMessage());
            return "";
        }
    }

    
    
    
    /**
     * Parses the message and returns the named header. Multiple values of the same header are concatenated.
     */
    public static String readHeader( InputStream mimeEmail, String headerName) {        
        
        MimeMessage msg;
        try {
            msg = parseMimeMessage( mimeEmail);
    		// A MessagingException from getHeader is logged and gives an empty string.
    		return msg.getHeader( headerName, "");
        } catch( MessagingException e) {
            LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode(""), e);
            return "";
        }    	        
        
    }   
    
        
    
    
    public String stripNonAlphanumeric( String str) {
        StringBuffer sb = new StringBuffer();
        char[] chars = str.toCharArray();
        for( int i=0; i<chars.length; i++ ) {
             // Keeps only letters, digits and Unicode space separators, so tabs and line breaks
             // are dropped along with punctuation; a-b 1! becomes ab 1.
             if( Character.isLetter( chars[i]) || Character.isDigit( chars[i])
                 || Character.isSpaceChar( chars[i]))
                 sb.append( chars[i]);
        }
        return sb.toString();
    }
   


	public static MimeMessage parseMimeMessage( InputStream mimeEmail) {        
		// A null stream gives null without touching JavaMail.
		if( mimeEmail == null ) {            
			return null;
		}    		    	
		
		MimeMessage msg;
		try {
			Properties props = new Properties();
			// Uses JavaMail's shared default session; the empty properties only matter if no
			// default session exists yet.
			Session session = Session.getDefaultInstance( props, null);
			msg = new MimeMessage( session, mimeEmail);
		} catch( MessagingException e) {
			// A parse failure is logged and null is returned, so every caller must handle null.
			LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode(""), e);
			return null;
		}    
		return msg;
	}
	
	
	
	/**
	 * Lazily creates the one shared instance used for the non-static helpers.
	 */
	public static MimeMessageUtils getInstance() {
		if( instance == null ) {
			instance = new MimeMessageUtils();
		}
		return instance;
	}
	


    public static String getAllHeaders( InputStream is) {
        
        MimeMessage message = MimeMessageUtils.parseMimeMessage( is);
        
        try {            
            Enumeration e = message.getAllHeaderLines();
            StringBuffer sb = new StringBuffer();
            while( e.hasMoreElements() ) {
                // Each raw header line is followed by CRLF, so the result ends with CRLF whenever
                // any header exists.
                sb.append( e.nextElement().toString()).append( "\r\n");
            }
            return sb.toString();
            
        } catch( MessagingException e) {
            LoggingFW.log(40000, LOG_SOURCE, StringDecoder.decode("")+e.getMessage());            
        }
        
        return "";
        
    }
    
}
