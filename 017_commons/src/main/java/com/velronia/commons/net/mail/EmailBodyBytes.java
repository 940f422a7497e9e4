package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

public class EmailBodyBytes {
	
	/**
	 * Given an entireHeader representing complete email header, extracts the values of headerName
	 * The parsing logic handles all the nuances of unfolding etc.
	 * @param entireHeader String
	 * @param headerName String
	 * @return String[]
	 */
	public static String[] getAllHeaderValues( final String entireHeader, final String headerName ) {
		try {
			InternetHeaders iHeader = new InternetHeaders( TGlob.strToInputStream(entireHeader) );
			return iHeader.getHeader(headerName);
		} catch ( MessagingException me ) {
			return null;
		} 
	}
	
	/**
	 * JavaMail's encodeText returns plain US-ASCII text as is; other text becomes a UTF-8 Q
	 * encoded word.
	 */
	public static String getEncodedHeader( final String originalHeader ) { 
		try {
			String answer = MimeUtility.encodeText(originalHeader, "UTF-8", "Q");
			return answer;
		} catch ( UnsupportedEncodingException uee ) {
			return originalHeader;
		}
	}
	
	/**
	 * Given an entireHeader representing complete email header, extracts the first value of headerName
	 * The parsing logic handles all the nuances of unfolding etc.
	 * @param entireHeader String
	 * @param headerName String
	 * @return String
	 * @see #getAllHeaderValues(String, String)
	 */
	public static String getOneHeaderValue( final String entireHeader, final String headerName ) {
		try {
			InternetHeaders iHeader = new InternetHeaders( TGlob.strToInputStream(entireHeader) );
			String[] hValues = iHeader.getHeader(headerName);
			if ( hValues == null || hValues.length == 0 ) {
				return "";
			}
			return hValues[0];
		} catch ( MessagingException me ) {
			return "";
		} 
	}

	private static final String LOG_LAST_LINE = "LastEmailLine";

	public EmailBodyBytes() {		
	}

	public EmailBodyBytes( final byte[] rawEmail ) {
		this.rawEmail = rawEmail;
	}
	
	public EmailBodyBytes( final File emlFile ) throws IOException {
		this( TGlob.readFileToBytes(emlFile) );
	}
	
	protected byte[] rawEmail;
	
	/**
	 * Alters message header in rawEmail to user specified newHeader. Invalidates the existing header if one exists in rawEmail
	 * @param newHeader The new header without any leading or trailing CRLFs. Ex: To: a@a.com<CR>From: b@b.com
	 */
	public void alterMessageHeader( String newHeader ) {
		int headerPos = calculateHeaderEndPosition();		
		// Trimming then appending CRLFCRLF leaves exactly one blank line between the new header
		// and the body.
		newHeader = newHeader.trim() + "\r\n\r\n";
		ByteArrayOutputStream output = new ByteArrayOutputStream( newHeader.length() + rawEmail.length - headerPos );
		try {
			// The header is written as UTF-8, whatever charset the body uses.
			byte[] theBytes = newHeader.getBytes("UTF-8");			
			output.write( theBytes );
			output.write(rawEmail, headerPos, rawEmail.length - headerPos);
			int expectedSize = newHeader.length() + rawEmail.length - headerPos;
			rawEmail = output.toByteArray();
			if ( rawEmail.length != expectedSize ) {
				if ( LoggingFW.isDebugEnabled(this) ) {
					LoggingFW.log(10000, this, "Tried to append new header but the expected size did not match. " +
					"Expected size = " + expectedSize + ", actual size = " + rawEmail.length +
					"\r\nHeader Pos = " + headerPos + "\r\nNew Header = " + newHeader + "\r\nFinal body = " + 
					( rawEmail.length > 4096 ? new String( rawEmail, 0, 4096 ) : new String( rawEmail ) 	) ) ;
				}
			}
		} catch ( IOException ex ) {
			LoggingFW.log( 40000, this, "Unable to build new message. " + ex.getMessage(), ex );
		}
	}
	
	/**
	 * Parses the input bytes in rawEmail through a state machine and determines end of header position
	 * @return position of the first character after the CRLFCRLF indicating end of the email header
	 * If the position of CRLF cannot be determined, the length of rawEmail is returned.
	 */
	public int calculateHeaderEndPosition() { 
		final int NOT_FOUND = 0;
		final int GOT_ONE_CR = 1;
		final int GOT_ONE_CRLF = 2;
		final int GOT_TWO_CRLF = 3;

		int state = NOT_FOUND;
		int rLength = rawEmail.length;
		for( int i = 0; i < rLength; i++ ) {
			// A CR in any other state leaves the state unchanged.
			if ( rawEmail[i] == 0x0D ) {
				// This is a carriage return
				if ( state == NOT_FOUND ) {
					state++;
				}
				if ( state == GOT_ONE_CRLF ) {
					state++;
				}
			} else if ( rawEmail[i] == 0x0A ) {
				// This is a line feed
				if ( state == GOT_ONE_CR ) {
					state++;
				}
				if ( state == GOT_TWO_CRLF ) {
					return i + 1 ;
				}
			} else {
				// Any other byte restarts the search, so the two CRLFs must be adjacent.
				state = NOT_FOUND;
			}
		}
		return rLength;
	}
	
	/**
     * Saves the email message to a temp file when DebugEBB.txt exists. This is for debugging only
     */
	public void debugSave() {
		File isDebug = new File("DebugEBB.txt");
		if ( isDebug.exists() == true ) {
			TGlob.saveBytesToFile( new File("/Temp/ATemp.eml"), rawEmail);
		}
	}
	
	/**
	 * Given an entire message header stored in originalHeader, this method fixes Subject if necessary. That is: 
	 * 1. Get subject from the message 
	 * 2. Encode the subject with RFC 2047 Q encoding using the message's character set.
	 * 3. If the subject does not match the encoded subject, put the encoded subject in the message
	 * Only active when the system property velronia.modify.subject is not "false".
	 * @return whether or not fixing the subject resulted in changing the actual message
	 */
	public boolean fixSubjectIfNecessary( String originalHeader ) {

		// Off by default: only a property value other than "false" enables it.
		if ( System.getProperty( "velronia.modify.subject", "false" ).equals("false") ) {
			return false;
		}

		if ( originalHeader == null ) {
			// We can't parse an empty email!
			return false;
		}

		String messageCharset = getCharacterSetIfAvailable();
		
		if ( messageCharset == null || messageCharset.isEmpty() ) {
			return false; // No encoding specified, can't handle this yet
		}

		InternetHeaders headers;
		try {
			headers = new InternetHeaders( TGlob.strToInputStream(originalHeader) );
		} catch ( MessagingException e ) {
			LoggingFW.log( 40000, this, "Unable to parse headers from: " + originalHeader );
			return false;
		}
		
		String originalSubject = headers.getHeader("Subject", ",");
		if ( originalSubject == null ) {
			return false; // No subject to fix
		}
		
		String modifiedSubject = getEncodedSubject(originalSubject, messageCharset);
		
		// The comparison ignores case, so an encoding that differs only in case does not rewrite
		// the header.
		if ( originalSubject.equalsIgnoreCase(modifiedSubject) == false ) {
			replaceHeader("Subject", modifiedSubject, false);
			return true;
		} else {
			return false;
		}
	}
	
    // The character set the email is currently saved in. This information  becomes accessible after calling
    // getCharacterSetIfAvailable for the first time
    public String messageCharset = null;
	
	/**
	 * The result, including "" for no Content-Type or a parse failure, is cached in
	 * messageCharset. Header changes and setRawEmail do not clear it.
	 */
	public String getCharacterSetIfAvailable() {
		if ( messageCharset != null ) {
			return messageCharset;
		}
		String header = getMessageHeader();
		return getCharacterSetIfAvailable(header);			
	}
	
	private String getCharacterSetIfAvailable( String header ) {
		try {
			InternetHeaders iHeader = new InternetHeaders( TGlob.strToInputStream(header) );
			String contentType = iHeader.getHeader("Content-Type", ",");
			if ( contentType == null || contentType.length() == 0 ) {
				messageCharset = "";
				return "";
			}
			String charset = JavaMailWrapper.getCharsetFromContentType(contentType);
			messageCharset = charset;
			return charset;
		} catch ( MessagingException e ) {
			messageCharset = "";
			return "";
		}
	}
	
	/**
	 * Outputs email bytes to the specified output stream. Verifies that following conditions are met: 
	 * 1. Last two bytes are CRLF. If there is no CRLF at the end, one will be added.
	 * 2. The message is terminated with a line containing only a dot (.<CRLF>).
	 * 3. Each LF is preceded by a CR. If there is none, one is added.
	 * Lines starting with a dot get an extra dot in front.
	 * @param output Must not be null
	 * @return number of bytes saved to the underlying stream.
	 */
	public long getDotTerminateBytes( OutputStream output ) {
		ByteArrayInputStream input = new ByteArrayInputStream( rawEmail );
		byte DOT = 0x2E;
		byte CR = 0x0D;
		byte LF = 0x0A;
		byte[] fixedLine = new byte[] { DOT, DOT, CR, LF };
		byte[] dotCRLF = new byte[] { DOT, CR, LF };
		byte[] CRLFDotCRLF = new byte[] { CR, LF, DOT, CR, LF };
		byte[] oneLine;
		boolean lastLineEndedWithCRLF = false;
		long bytesWrittenSoFar = 0;
		byte[] lastLineBytes = null;
		while ( ( oneLine = readOneLineOfBytes(input) ) != null ) {
			// Dot stuffing applies only to lines of two or more bytes, so a lone final "." without
			// a line end is not doubled.
			if ( oneLine.length >= 2 ) {
				if ( oneLine[0] == 0x2E ) { // DOT
					byte[] lineWithExtraDot = new byte[ oneLine.length + 1 ];
					System.arraycopy( oneLine, 0, lineWithExtraDot, 1, oneLine.length );
					lineWithExtraDot[0] = 0x2E; // DOT
					oneLine = lineWithExtraDot;
				}
			}
			// Recorded for every line, so only the last line decides which terminator is written
			// below.
			lastLineEndedWithCRLF = (oneLine.length >= 2 ) && oneLine[oneLine.length - 2] == CR && oneLine[oneLine.length - 1] == LF; 
			try {
				if ( ( ( oneLine.length == 2 ) && oneLine[0] == DOT && oneLine[1] == CR ) || 
					 ( ( oneLine.length == 3 ) && oneLine[0] == DOT && oneLine[1] == CR && oneLine[2] == LF ) ) {
					output.write(fixedLine);
					bytesWrittenSoFar += fixedLine.length;
				} else {
					output.write( oneLine );
					bytesWrittenSoFar += oneLine.length;
				}
			} catch ( IOException e ) {
				// We can't deal with them here, the stream is anyway broken
			}
			lastLineBytes = oneLine;
		}
		
		if ( LoggingFW.isDebugEnabled(LOG_LAST_LINE) ) {
			LoggingFW.log( 10000, LOG_LAST_LINE, "Last line: [" + TGlob.arrayToStr(lastLineBytes, ",") + "]" );
		}

		try {
			// ".CRLF" if the data already ends in CRLF, otherwise "CRLF.CRLF" so the dot starts
			// its own line.
			if ( lastLineEndedWithCRLF ) {
				output.write(dotCRLF);
				bytesWrittenSoFar += dotCRLF.length;
			} else {
				output.write(CRLFDotCRLF);
				bytesWrittenSoFar += CRLFDotCRLF.length;
			}
		} catch ( IOException e ) {
			// We can't deal with them here, the stream is anyway broken
		}
		return bytesWrittenSoFar;		
	}

	/**
	 * encodeText leaves US-ASCII subjects unchanged and falls back to the original text for an
	 * unknown charset.
	 */
	public String getEncodedSubject( String originalSubject, String charset ) { 
		try {
			String answer = MimeUtility.encodeText(originalSubject, charset, "Q");
			return answer;
		} catch ( UnsupportedEncodingException uee ) {
			return originalSubject;
		}
	}

	/**
	 * Extracts the body from the message
	 * @return String representation of the body
	 */
	public String getFullMessageBody() {
		int headerEndPos = calculateHeaderEndPosition();
		// Decoded with the platform default charset, unlike getMessageHeader.
		return new String( rawEmail, headerEndPos, rawEmail.length - headerEndPos );
		
	}

	/**
	 * Returns the body as byte array. 
	 * @return byte array representing body. 
	 */
	public byte[] getFullMessageBodyAsBytes() {
		int headerEndPos = calculateHeaderEndPosition();
	    return Arrays.copyOfRange(rawEmail, headerEndPos, rawEmail.length);
	}
	
	public String getMessageHeader() {
		int headerEndPos = calculateHeaderEndPosition();
		// An unknown charset name here makes Charset.forName throw.
		String charsetName = System.getProperty( "xeams.default.email.charset", "UTF-8" );
		String answer = new String( rawEmail, 0, headerEndPos, Charset.forName(charsetName)  );
		return answer;
	}
	
	public byte[] getRawEmail() { 
		return rawEmail;
	}
	
	/**
	 * Returns the recipients of the message. The match is made on To, Cc and Bcc header.
	 * @param type: One of the following values: TO, CC, BCC or ALL
	 */
	public List<String> getRecipientsFromHeader( int type ) {
		List<String> answer = new ArrayList<String>();
		String header = getMessageHeader();
		if ( header != null ) {
			try {
				InternetHeaders iHeader = new InternetHeaders( TGlob.strToInputStream(header) );
				if ( type == 0 || type == 1 ) {
					String toValue = iHeader.getHeader("To", ",");
					answer.addAll( extractAddressesFromHeader(toValue) );
				}
				if ( type == 0 || type == 1 ) {
					String ccValue = iHeader.getHeader("Cc", ",");
					answer.addAll( extractAddressesFromHeader(ccValue) );
				}
				if ( type == 0 || type == 1 ) {
					String bccValue = iHeader.getHeader("Bcc", ",");
					answer.addAll( extractAddressesFromHeader(bccValue) );
				}
			} catch ( MessagingException e ) {
				LoggingFW.log( 30000, this, "Unable to parse headers from: " + header );
			}
		}
		return answer;
	}	
	
	/**
	 * Given a header value in a format that typically appears in the To: header, parses addresses from it and returns them in lower case.
	 * If the header value that is passed is invalid, returns empty
	 * Ex: "TechSupport | Acme <techsupport@acme.example>" will return [techsupport@acme.example]
	 * @param headerValue String
	 * @return List<String> // Guaranteed to be non-null
	 */
	List<String> extractAddressesFromHeader( final String headerValue ) { 
		List<String> answer = new ArrayList<String>();
		if ( headerValue == null || headerValue.isEmpty() ) {
			return answer;
		}
			
		// Each value is parsed separately, so one bad address is dropped and the rest are kept.
		List<String> values = TGlob.csvToList( headerValue );
		
		for( String oneValue : values ) {
			try {
				InternetAddress oneAddress = new InternetAddress( oneValue );
				// Addresses are lower-cased, so comparisons with the result must be
				// case-insensitive.
				answer.add( oneAddress.getAddress().toLowerCase() );	
			} catch ( AddressException ae ) {
				// We just ignore one address
			}
		}
		return answer;
	}

	/**
	 * Reads the X-SM_TLSRequired header to determine whether the message must be sent on an encrypted connection.
	 * @return the header value as an int, 0 if it is missing or not a number
	 */
	public int isTranportMustBeSecure() {
		String header = getMessageHeader();
		if ( header == null ) {
			return 0;
		} 
		String hv = getOneHeaderValue(header, "X-SM_TLSRequired");
		return TGlob.strToInt( hv, 0 );
	}
	
	/**
	 * Returns one line including its terminator, or null only at EOF with nothing read. A bare LF
	 * comes back as CRLF, and a final line without a line end is returned as read.
	 */
	public byte[] readOneLineOfBytes( ByteArrayInputStream input ) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		final int NOT_CR = 0;
		final int IS_CR = 1;
		int state = NOT_CR;
		int byteCount = 0;
		while( true ) {
			int oneByte = input.read();
			if ( oneByte == -1 ) {
				if ( byteCount == 0 ) { // Nothing read before EOF
					return null;
				} else {
					return output.toByteArray();
				}
			}
			byteCount++;
			if ( oneByte == 0x0D ) {
				// Found a CR
				state = IS_CR;
				output.write(oneByte);
			} else if ( oneByte == 0x0A ) {
				// A LF by itself is accepted; a CR is put in front of it
				if ( state == NOT_CR ) {
					output.write( 0x0D );
				}
				output.write( oneByte);
				return output.toByteArray();
			} else {
				if ( state == IS_CR ) {
					LoggingFW.log( 40000, this, "Expected bytes were CRLF but another character found after CR" );
					return output.toByteArray();
				}
				output.write(oneByte);
			}
		}
	}
	
	/**
	 * Given a header key and value, replaces the value in header if one exists, otherwise adds the key-value pairs
	 * This logic is now implemented in replaceHeader
	 * @param headerKey
	 * @param headerValue
	 */
	public boolean addHeader( String headerKey, String headerValue ) {
		return replaceHeader(headerKey, headerValue, true);
	}

	/**
	 * Given a header key, removes that header if one exists, otherwise ignores the operation.
	 * Anything from the first colon on in headerKey is ignored.
	 * @param headerKey
	 */
	public boolean removeHeader( String headerKey ) {
		if ( headerKey == null || headerKey.length() == 0 ) {
			return false;
		}
		// "Subject: x" and "Subject" both remove the Subject header.
		int colonPos = headerKey.indexOf(':');
		if ( colonPos >= 0 ) {
			headerKey = headerKey.substring(0, colonPos);
		}
		String theHeader = getMessageHeader();
		try {
			InternetHeaders iHeader = new InternetHeaders( TGlob.strToInputStream(theHeader) );
			if ( iHeader.getHeader(headerKey) == null ) {
				return false; // Value of header not found
			}
			// InternetHeaders.removeHeader drops every line with this name, not just the first.
			iHeader.removeHeader(headerKey);
			Enumeration<String> lines = iHeader.getAllHeaderLines();
			StringBuffer buffer = new StringBuffer();
			while ( lines.hasMoreElements() ) {
				buffer.append(lines.nextElement()).append("\r\n");
			}
			alterMessageHeader(buffer.toString());
		} catch ( MessagingException e ) {
			String msg = "Unable to remove header " + headerKey + ". " + e.getMessage();
			LoggingFW.log(40000, this, msg );
		}
		return false;		
	}
	
	/** 
	 * Updates header in the email message.
	 * @param originalHeader An entire header block. 
	 * @param headerName Name of the header whose value is being updated. Corresponds to the part before the colon in the header line.
	 * @param newValue Unfolded value of the header. The new values can be multi lined. Multiple folds will be introduced.
	 * @param addIfMissing true if a value must be added if a value does not exist by that name, false otherwise.
	 * @return null if an existing header value was not replaced or no update was made, otherwise return the updated header
	 */
	String replaceHeader( String originalHeader, String headerName, String newValue, boolean addIfMissing ) {
		if ( headerName == null ) {
			return null;
		}
		if ( newValue == null ) {
			newValue = "";
		}
		try {
			InputStream ins = TGlob.strToInputStream(originalHeader);
			InternetHeaders headers = new InternetHeaders( ins );
			boolean modified = false;
			
			// Lines are merged before folding so the fold points are chosen once, over the whole
			// value.
			newValue = TGlob.mergeLines(newValue, " "); // Join lines with spaces
			// The first line already holds "Name:", so folding starts at name length plus one.
			newValue = MimeUtility.fold(headerName.length() + 1, newValue); // Fold long value
			
	        if ( headers.getHeader(headerName) == null ) {
	        	if ( addIfMissing == false ) {
	        		return null;
	        	}
	            headers.addHeader(headerName, newValue);
	            modified = true;
	        } else {
	            // setHeader changes the first matching line and removes the other lines with that
	            // name.
	            headers.setHeader(headerName, newValue);
	            modified = true;
	        }
	        if ( modified == false ) {
	        	return null;
	        }
	        StringBuffer buffer = new StringBuffer();
	        Enumeration<String> hLines = headers.getAllHeaderLines();
	        while( hLines.hasMoreElements() ) {
	        	String oneHeaderLine = hLines.nextElement();
	        	buffer.append(oneHeaderLine).append("\r\n");
	        }
	        String modifiedHeaderLines = buffer.toString();
	        return modifiedHeaderLines;
		} catch ( MessagingException me ) {
			return null;
		}		 	
	}

	/** 
	 * Replaces headerValue in the email message by the newValue.
	 * @param headerValue Name of the header. Corresponds to the part before the colon in the header line.
	 * @param newValue
	 * @param addIfMissing true if a value must be added if a value does not exist by that name, false otherwise.
	 * @return true if an existing header value was replaced or added
	 */
	public boolean replaceHeader( String headerValue, String newValue, boolean addIfMissing ) {	
		String messageHeader = getMessageHeader();
		String modifiedHeader = replaceHeader(messageHeader, headerValue, newValue, addIfMissing);
		if ( modifiedHeader != null ) {
			alterMessageHeader( modifiedHeader );
			return true;
		}
		return false;
	}

	public boolean replaceHeaderOld( String headerValue, String newValue, boolean addIfMissing ) {
		final String NL = "\r\n";
		// Normalises the name to end in ":" so the prefix match below cannot hit longer names,
		// such as "To" matching "Token:".
		if ( headerValue.trim().endsWith(":") ) {
			headerValue = headerValue.trim();
		} else {
			headerValue = headerValue.trim() + ":";
		}
		
		boolean gotReplaced = false;
		String messageHeader = getMessageHeader();
		
		String lcHeaderValue = headerValue.toLowerCase();

		StringBuffer newHeader = new StringBuffer( messageHeader.length() + 255 ); 
		LineNumberReader reader = new LineNumberReader( new StringReader( messageHeader ) );
		while( true ) {
			String oneLine = null;
			try {
				oneLine = reader.readLine();
			} catch ( IOException ex ) {
				break;
			}
			if ( oneLine == null ) {
				break;
			}
			// Case-insensitive prefix match; every matching line is replaced.
			if ( oneLine.toLowerCase().startsWith(lcHeaderValue) ) {
				newHeader.append( headerValue ).append( " " ).append( newValue ).append( NL );
				gotReplaced = true;
			} else {
				newHeader.append(oneLine).append( NL );
			}
		}

		if ( gotReplaced == false && addIfMissing ) {
			String existingHeader = newHeader.toString().trim();
			newHeader.setLength(0);
			newHeader.append( existingHeader ).append( NL ).append( headerValue ).append( newValue ).append( NL );
			gotReplaced = true;
		}

		if ( gotReplaced ) {
			String buffer = newHeader.toString();
			alterMessageHeader( buffer );
		}
		return gotReplaced;
	}

	public void setRawEmail( byte[] rawEmail ) {
		this.rawEmail = rawEmail;
	}

}
