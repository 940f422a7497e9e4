package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailBodyBytes;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.MailBodyPart;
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

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;

/**
 * This is a collection of static utility methods useful while dealing with emails.
 * 
 */
public class ImapServerUtilityMethods {

	/**
	 * Logger category used by every log call in this class except the one in
	 * readEmailHeader(byte[], String).
	 */
	private static final String LOG_STR = "com.velronia.commons.util.net.imap.server.ImapServerUtilityMethods";
	private static ImapServerUtilityMethods singleton = null;
	
	// Private constructor; use getInstance() instead.
	private ImapServerUtilityMethods () {
	}

    public static ImapServerUtilityMethods getInstance () {
    	// Created on first use; every later call returns the same instance.
    	if (singleton == null) {
    		singleton = new ImapServerUtilityMethods ();
    	}
        return singleton;
    }

    /**
     * When a String is written out in a format where streams are meant 
     * to be read by a computer program and human being. Certain syntax is expected 
     * as to how an embedded quote is to be dealt with. 
     * <p>
     * There are several rules out there. The one that is being implemented is an 
     * example of how having double quotes within a quoted string is encoded and allows for the decoding program
     * to know that having quotes is a special case (i.e. the next character is just a quote and not the end
     * of the string).
     * <p>
     * This is what We are doing
     * <p>
     * <ul>
     * <li>' \ ' is now replaced by ' \\ '
     * <li> " (quote) is converted to a \ (backslash) followed by a quote
     * </ul>
     *<p>
     * For example, <i>this is "cool"</i> gets translated to <i>this is \"cool\"</i>
     *
     * @param data Which the escape rule has to be applied. Assuming not null
     * @return The escaped string
     */
    public String applyEscapeSequenceRule (String data) {
    	
    	String quote = "\"";
    	// Backslashes are doubled before quotes are escaped. In the reverse order the backslash
    	// added in front of each quote would be doubled too, so " would become \\" instead of \".
    	// Example: a\"b becomes a\\\"b.
    	data = TGlob.replaceStr (data, "\\", "\\\\");
    	data = TGlob.replaceStr (data, quote, "\\" + quote);  
    	
    	return data;
    	
    }
    
    
    /**
     * This method is useful over and over again as it is used in many IMAP commands such as FETCH, BODY etc. 
     * @param messageByte The complete email message in bytes.
     * @return The message body
     */
    public static String readEmailBody (byte[] messageByte) {

    	    byte[] arr = messageByte;
    		EmailBodyBytes body = new EmailBodyBytes ( arr);
    		String ebody = body.getFullMessageBody();
    		return ebody;

    }
    
    /**
     * Same as {@link #readEmailBody(byte[])} except the input stream is converted 
     * to byte array and the call is forwarded.
     * @param is
     * @return The message body
     */
    public static String readEmailBody (InputStream is) {
        // The whole stream is read into memory before parsing.
        try {
            return readEmailBody (TGlob.inputStreamToBytes(is));
        } catch (IOException e) {
            LoggingFW.log(40000, LOG_STR, e.getMessage());
            return "";
        }
    }
        
    /**
     * Byte array counterpart of {@link #readEmailBody(byte[])}.
     * 
     * @param messageByte The complete email message in bytes.
     * @return The message body as bytes
     */
    public static byte[] readEmailBodyAsBytes (byte[] messageByte) {

    	    byte[] arr = messageByte;
    		EmailBodyBytes body = new EmailBodyBytes ( arr);
    		return body.getFullMessageBodyAsBytes();

    }
    
    /**
     * The equivalent in the String world is {@link #readEmailBody(InputStream)}.
     * 
     * @param is The input stream to be processed
     * @return The byte array corresponding to the body of the email stream, or null if the stream
     *  could not be read.
     */
    public static byte[] readEmailBodyAsBytes (InputStream is) {
        
        // The stream is buffered fully in memory so the byte[] overload can parse it. A read
        // failure gives null rather than a partial body.
        ByteArrayOutputStream output = new ByteArrayOutputStream ();
        try {            
            IOUtils.copy(is, output);            
            return readEmailBodyAsBytes(output.toByteArray());            
        } catch (IOException e) {
            LoggingFW.log(40000, LOG_STR, "Unable to copy input stream to output stream.");
            return null;
        }                
    }
    
    
    /**
     * Process the incoming input stream and then scans it looking for parts which start with the incoming
     * MIME address. If such parts are found then part is extracted and returned.
     * @param is The input stream to look into.
     * @param mimeNumber The MIME address, like 1 or 4.2 or 4.3.1 or 1.TEXT or 2.JPEG
     * @return Either the part, part and all its children or null if nothing was found
     */
    public static byte[] readEmailBodyPart (InputStream is, String mimeNumber) {

    	// A null or empty MIME address means the whole body, not a single part.
    	if (mimeNumber == null || mimeNumber.length() == 0) {
    		return readEmailBodyAsBytes(is);
    	}
    	
        MimeMessage oneMessage = createMimeMessageFromInputStream(is);
        
        List<BodyPart2> parts;
    	try {
    		parts = MimeUtils.getBodyParts (oneMessage);    		
    	} catch (IOException e) {	    	    
    	    LoggingFW.log(40000, LOG_STR, e.getMessage(), e);
    		return null;
    	} catch (MessagingException e) {
            LoggingFW.log(40000, LOG_STR, e.getMessage(), e);
    		return null;
    	}
    	    	
    	List<BodyPart2> candidateParts = new ArrayList<BodyPart2>();
    	
    	// We now have the complete list of the email parts   	
    	for (int i = 0; i < parts.size(); i++ ) {
    		BodyPart2 onePart = (BodyPart2) parts.get (i);
    		// Prefix match: "4" selects "4", "4.2" and "4.3.1", so a part comes back together with
    		// all its children.
    		if (onePart.getContentType().startsWith(mimeNumber) ) {
    			candidateParts.add(onePart);
    		}    		
    	}    	    	
    	
    	// No match gives null here; the byte[] overload turns that into an empty array.
    	if (candidateParts.size() == 0) {
    		// No parts found
    		return null;
    	}
    	
    	// A single match is returned as raw bytes, with no header block and no boundary line.
    	if (candidateParts.size() == 1) {
    		BodyPart2 onePart = (BodyPart2) candidateParts.get(0);
    		return MimeUtils.readPartBytes(onePart);
    	}
    	
    	// When we get here, we have multiple parts that we are dealing with.
    	//
    	// This loop concatenates all the found parts and returns it. Here is
    	// an example
    	//
    	// 	BODY[3] {1563}
    	//   MIME-Version: 1.0
    	//   X-MSMail-Priority: High
    	//   Priority: urgent
    	//   Content-Type: multipart/mixed;
    	//     boundary="_=cd9d5529a356e0e9"
    	//         
    	//   --_=cd9d5529a356e0e9
    	//   Content-Transfer-Encoding: quoted-printable
    	// 
    	//   Hello. How are you doing?
    	//   
    	//   --_=cd9d5529a356e0e9
    	//   Content-Type: text/html; charset="ISO8859-1"; format=flowed
    	// 
    	//   <HTML><BODY>Hello. How are you doing?</BODY></HTML
    	//   
    	//   --_=cd9d5529a356e0e9
    	
    	 
    	
    	// Below is code in binary mode
    	ByteArrayOutputStream bos = new ByteArrayOutputStream ();    	
    	
    	// Each non-empty part is written as its header block, a blank line, then the raw body.
    	// Every matched part, empty or not, is then followed by CRLF, its boundary and CRLF.
    	for (int i = 0; i < candidateParts.size(); i++ ) {
    		BodyPart2 onePart = (BodyPart2) candidateParts.get (i);
    		
    		byte[] body = MimeUtils.readPartBytes (onePart);
    		try {
    		    if (body != null && body.length > 0) {    		        
    		        // getBytes() uses the platform default charset, so how non-ASCII header text
    		        // is encoded depends on the JVM setting.
    		        bos.write ( (MimeUtils.formatPartHeader (onePart.getMimePart() ) + "\r\n").getBytes()  );                                          		        
    		        bos.write (body);
    		    }
    		    
    		    
    		    
    		  // Now for the MIME separator
    		    String boundaryLine = "\r\n" + onePart.getContentSubtype() + "\r\n";
    		    bos.write (boundaryLine.getBytes()); 
    		} catch (IOException e) {
                // A write failure is logged and the loop goes on with the next part, so the result
                // may lack that part.
                LoggingFW.log(40000, LOG_STR, "Inside readEmailBodyParts. " + e.getMessage());
    		}    		
    	}        
        return bos.toByteArray();    	
    }

    /**
     * Same as {@link #readEmailBodyPart(InputStream, String)} except that the byte array is converted to
     * input stream up front and the operation is delegated.
     * @param messageByte
     * @param mimeNumber
     * @return The found bytes or a zero length array if nothing was found
     */
    public static byte[] readEmailBodyPart (byte[] messageByte, String mimeNumber) {
        // A null result becomes an empty array, so this overload never returns null.
        ByteArrayInputStream is = new ByteArrayInputStream(messageByte);
        byte[] returnedBytes = readEmailBodyPart(is, mimeNumber);
        if (returnedBytes == null) {
            return new byte[0];
        } else {
            return returnedBytes;
        }
    }

	/**
	 * String counterpart of readEmailBodyPart with the same prefix selection. Errors and no match
	 * give the empty string instead of null, and a single match is fitted to its declared size.
	 */
	public static String readEmailBodyPartXXX (byte[] messageByte, String mimeNumber) {
	    	
	    	if (mimeNumber == null || mimeNumber.length() == 0) {
	    		return ImapServerUtilityMethods.readEmailBody (messageByte);
	    	}
	    	
            JavaMailWrapper wrapper = new JavaMailWrapper ();
            MimeMessage oneMessage = wrapper.createMimeMessage (messageByte);
	    	
            List<BodyPart2> parts;
	    	try {
	    		parts = MimeUtils.getBodyParts (oneMessage);	    		
	    	} catch (IOException e) {
	            LoggingFW.log(40000, LOG_STR, e.getMessage(), e);
	    		return "";
	    	} catch (MessagingException e) {
	            LoggingFW.log(40000, LOG_STR, e.getMessage(), e);
	    		return "";
	    	}
	    	    	
	    	List<BodyPart2> candidateParts = new ArrayList<BodyPart2>();
	    	    	
	    	// We now have the complete list of the email parts   	
	    	for (int i = 0; i < parts.size(); i++ ) {
	    		BodyPart2 onePart = (BodyPart2) parts.get (i);
	    		if (onePart.getContentType().startsWith(mimeNumber) ) {
	    			candidateParts.add(onePart);
	    		}    		
	    	}    	    	
	    	
	    	if (candidateParts.size() == 0) {
	    		// No parts found
	    		return "";
	    	}
	    	
	    	if (candidateParts.size() == 1) {
	    		BodyPart2 onePart = (BodyPart2) candidateParts.get(0);
	    		String answer = MimeUtils.readPartText(onePart);
	    		// The content is fitted to the declared size. Example: declared 10 and content 7
	    		// chars gives 3 spaces appended; declared 5 and content 7 keeps the first 5 chars.
	    		if (onePart.getSize() != answer.length() ) {
	    				LoggingFW.log(20000, LOG_STR, "Weird. Expected part size: " + onePart.getSize() + " but input stream returned " + answer.length());
	    				// The size given in the MIME block does not match the number of characters in the content; pad or cut to the declared size
	    				if (onePart.getSize() > answer.length()) {
	    					// Add more spaces
	    					int extraSpaces = onePart.getSize() - answer.length() ;		
	    					answer += TGlob.padString("", extraSpaces, ' ');
	    				} else {
	    					answer = answer.substring(0, onePart.getSize() );
	    				}
	    		}
	    		return answer;
	    		
	    		
	    	}
	    	
	    	// When we get here, we have multiple parts that we are dealing with.
	    	//
	    	// This loop concatenates all the found parts and returns it. Here is
	    	// an example
	    	//
	    	// 	BODY[3] {1563}
	    	//   MIME-Version: 1.0
	    	//   X-MSMail-Priority: High
	    	//   Priority: urgent
	    	//   Content-Type: multipart/mixed;
	    	//     boundary="_=cd9d5529a356e0e9"
	    	//         
	    	//   --_=cd9d5529a356e0e9
	    	//   Content-Transfer-Encoding: quoted-printable
	    	// 
	    	//   Hello. How are you doing?
	    	//   
	    	//   --_=cd9d5529a356e0e9
	    	//   Content-Type: text/html; charset="ISO8859-1"; format=flowed
	    	// 
	    	//   <HTML><BODY>Hello. How are you doing?</BODY></HTML
	    	//   
	    	//   --_=cd9d5529a356e0e9
	    	    	
	    	StringBuffer result = new StringBuffer (4096);
	    	
	    	// Same layout as the binary loop: headers, a blank line and the body for non-empty
	    	// parts, then the boundary for every part.
	    	for (int i = 0; i < candidateParts.size(); i++ ) {
	    		BodyPart2 onePart = (BodyPart2) candidateParts.get (i);
	    		String body = MimeUtils.readPartText (onePart);
	    		if (body != null && body.length() > 0) {
	    			result.append ( MimeUtils.formatPartHeader (onePart.getMimePart() ) + "\r\n");
	    			result.append (body);
	    		}
	    		// Now for the MIME separator
	    		result.append ( "\r\n" + onePart.getContentSubtype() + "\r\n" );
	    	}        
	        return result.toString();    	
	}
	
	    
	    /**
	     * Starting with a MIME message stored in an InputStream, this method creates an internal
	     * "non-persistent message" and then returns the header named asked for.
	     * 
	     * @param is
	     * @return The MIME header or the empty string in case the header could not be read.
	     */
	    public static String readEmailHeader (InputStream is, String headerName) {
            MimeMessage message;
			try {
				message = createMimeMessageFromInputStream(is);
				// With "" as the delimiter, repeated occurrences of the header are joined with no
				// separator between them.
				return message.getHeader(headerName, "");
			} catch (MessagingException e) {
                LoggingFW.log(40000, LOG_STR, "Unable to read the header for this file", e);
                return "";
			}
	    }
	    
	    /**
	     * An operation that is similar to the above {@link #readEmailHeader (InputStream, String)} 
	     * but instead the InternetHeaders object is given as the input.
	     * 
	     * @param theHeader
	     * @param headerName
	     * @return The header value
	     */
	    public static String readEmailHeader (InternetHeaders theHeader, String headerName) {	       
			// Repeated occurrences of the header are joined with no separator, as in the stream
			// overload.
			return theHeader.getHeader(headerName, "");
	    }
	    
        /**
     * Responsible for creating a MimeMessage from an InputStream
     * 
     * @param is
     * @return The message or null if the stream is null or could not be parsed
     */
	public static MimeMessage createMimeMessageFromInputStream (InputStream is) {

        if (is == null) {
            return null;
        }

        try {
            // Create a session & MimeMessage from the stream and return the MimeMessage needed.
            Properties props = new Properties ();
            // getDefaultInstance returns one process-wide session. The Properties given here only
            // matter when that session is first created.
            Session session = Session.getDefaultInstance(props, null);
            // The constructor reads the stream to parse the headers and the content.
            MimeMessage message = new MimeMessage(session, is);
            return message;
        } catch (MessagingException e) {
            LoggingFW.log(40000, LOG_STR, "Unable to read the header for this file", e);
            return null;
        }
    }
	    
	    
	/**
	 * Returns a <b>named</b> header from the complete body of the email message
	 * <p>
	 * Consider the following email
	 * <pre>
	From: Jane Doe &lt;jane@mail.example&gt;
	To: Jane Doe &lt;jane@mail.example&gt;
	Subject: Test

	Hello. How are you?
	 * </pre>
	 * <p>
	 * Here are some examples of how this works. If I want the <b>From</b> header, then pass "From" as the header name.
	 * For "To" as the headerName, the value of the "To" header is returned.
	 * For the "Date" header, the empty string is returned
	 * 
	 * @param messageByte The complete email message in bytes.
	 * @return The extract header or empty string if there was an error
	 */
	public static String readEmailHeader (byte[] messageByte, String headerName) {      

	    byte[] arr = messageByte;
		EmailBodyBytes body = new EmailBodyBytes ( arr);
		String header = body.getMessageHeader();
		
		try {
			InternetHeaders allHeaders = new InternetHeaders ( TGlob.strToInputStream(header ) );
			// Checked first because getHeader with a delimiter gives null for a missing header;
			// this way a missing header yields "".
			if (allHeaders.getHeader(headerName) == null) {
				return "";
			}
			return allHeaders.getHeader(headerName, "");
			
		} catch (MessagingException e) {
	        // This call passes the exception as the log source instead of LOG_STR.
	        LoggingFW.log(40000, e, "Unable to read the header for this file", e);
			return "";
		}                         	 
	}



	/**
	 * Retrieves all the headers from a message & returns the results as a string 
	 * @param messageByte
	 * @return The header section
	 */
	public static String readEmailHeader (byte[] messageByte) {
		
	    byte[] arr = messageByte;
		EmailBodyBytes body = new EmailBodyBytes ( arr);
		String header = body.getMessageHeader();
		return header;
	}

	/**
	 * @param is InputStream to pull the content from
	 * @return the complete header section (FROM, TO, DATE...) of the email message
	 */
	public static String readEmailHeader (InputStream is) {
		MimeMessage message = createMimeMessageFromInputStream (is);
		try {
			// Each header line gets CRLF appended, so the result ends in CRLF but has no blank
			// separator line after it.
			Enumeration lines = message.getAllHeaderLines();
			StringBuffer buffer = new StringBuffer ();
			while (lines.hasMoreElements()) {
				String oneLine = lines.nextElement().toString();
				buffer.append (oneLine).append ("\r\n");
			}
			return buffer.toString();
		} catch (MessagingException e) {
            
	        LoggingFW.log(40000, LOG_STR, "Unable to read header lines. " + e.getMessage());
	        return "";
		}
	}
	
    /**
     * Returns the headers of an individual MIME part of the message.
     * 
     * @param is InputStream to pull the data from.
     * @param mimeNumberStr
     * @return If mimeNumber = 2.mime then the header section for the individual part 2 is returned. If nothing
     * such exists then the empty string is returned.
     */
	public static String readEmailMime (InputStream is, String mimeNumberStr) {

        if (mimeNumberStr == null || mimeNumberStr.length() == 0) {
            return "";
        }
                        
        if ( mimeNumberStr.equals ("1") ) {
            // Part 1 is not handled here; its headers belong to the message header.
            return "";
        }
        // Expects a ".mime" suffix in any letter case. Example: "2.MIME" gives desiredPartNo "2".
        int pos = mimeNumberStr.toLowerCase().indexOf(".mime");
        String desiredPartNo = mimeNumberStr.substring(0, pos); // If the given MIME string is "2.MIME" then we want the part to be 2
        Message oneMessage = ImapServerUtilityMethods.createMimeMessageFromInputStream(is);				
        
        int i=0;
        // 10 is only the initial capacity; the vector grows as getContents adds parts.
        Vector<MailBodyPart> parts = new Vector<MailBodyPart> (10); // Arbitrary value of 10
        try {
            JavaMailWrapper.getContents(oneMessage, parts);  // This fills up parts 
        } catch (VelroniaException e) {
            LoggingFW.log(40000, LOG_STR, e.getMessage(), e);
            return "";
        }
                        
        // We now have the complete list of the email parts   	
        for (i=0; i<parts.size(); i++ ) {
            MailBodyPart onePart = (MailBodyPart) parts.elementAt (i);
            // The first matching part in the order getContents listed them wins; later matches are
            // ignored.
            if (onePart.getHierarcyString().startsWith (desiredPartNo)) { // That is, "2" matches both "2" in "2.mime" and "2.1" in "2.1.mime". 2 vs 2.1
            	String answer = onePart.getHeaders().trim(); // The trim removes stray CRLF if any
            	return answer;
            }
        }        
        return "";  
        
	}
	
	/**
	 * Same as the {@link #readEmailMime(InputStream, String)} method with the byte array converted to input stream
	 * up front.
	 * @param messageByte
	 * @param mimeNumberStr
	 * @return The part headers or the empty string
	 */
	public static String readEmailMime (byte[] messageByte, String mimeNumberStr) {
        ByteArrayInputStream is = new ByteArrayInputStream(messageByte);
        return readEmailMime(is, mimeNumberStr);	    
	}
	
    /**
     * Here are some reasons that this function is needed. If {"abc"} comes
     * in then what do we return. We return abc. Now if abc comes in, what
     * do we return. We return abc again!! So, there is no way of knowing
     * whether it is a quoted string coming in or not.
     * 
     * <li> If {"abc"} then return abc <li> If {abc"} then return
     * abc <li> If {abc} then return abc <li> If {""abc""} then
     * return "abc"
     * 
     * @param actualData
     * @return The string without one leading and one trailing quote
     */
    public String removeQuotes (String actualData) {
        // Strips at most one quote from each end, each end checked on its own. A lone " becomes
        // the empty string; actualData must not be null.
        String result = actualData;
        if (result.startsWith("\"")) {
            result = result.substring(1);
        }
        if (result.endsWith("\"")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Keeps only letters, digits and space characters of the given string.
     * 
     * @param actualData
     * @return The filtered string
     */
    public String removeSpecialCharacters (String actualData) {
        StringBuffer bf = new StringBuffer();
        char[] data = actualData.toCharArray();
        for (int i = 0; i < data.length; i++) {
            // isSpaceChar accepts Unicode space separators but not tab, CR or LF, so those are
            // dropped.
            if (Character.isLetter(data[i]) || Character.isDigit(data[i])
                    || Character.isSpaceChar(data[i])) {
                bf.append(data[i]);
            }
        }
        return bf.toString();
    }    
	
	
}
