/*
 * Wraps one stored email so the IMAP server can answer FETCH items for it: body sections, header
 * fields, ENVELOPE, INTERNALDATE and RFC822.SIZE. The message comes either as a byte array or as
 * an input stream. When a stream is given, the constructor parses its headers once and most
 * readers prefer the stream and the cached headers over the bytes. Every reader calls
 * resetInputStream first, so a stream that can reposition is reread from its start on each call.
 * Parsing and section extraction are delegated to ImapServerUtilityMethods, AddressParser and
 * ImapBodyStructure.
 */
package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.contract.RestartableInputStream;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * This class is a wrapper around an email message that needs to be served by the IMAP server. It provides methods to get various information about the email.
 * 
 */
public class IMAPEmail {

    /**
     * Shared by all instances and guarded by synchronized in formatInternalDate. The trailing
     * space in the pattern lets the numeric zone offset be appended directly after it.
     */
    private static SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss ", Locale.US);
    
    // If True, then we will format the internaldate string to follow RFC 3501 in "dd-MMM-yyyy HH:mm:ss zzz" format. The false
    // parameter will allow to use java mail format
    private static boolean useImapFormatForInternetdate = System.getProperty("use.rfc.3501.internmail", "true").equalsIgnoreCase("true"); 
    
    /**
     * Header block rebuilt from the stream with CRLF after each line. It is filled only when a
     * stream was given and serves the HEADER section.
     */
    private String headerTextFromIS;
    private long internalDate;
    private byte[] messageBytes;
    /**
     * Parsed once in the constructor from the stream, and null when only bytes were given.
     * Header-field lookups use it whenever it is set.
     */
    private InternetHeaders messageHeaders;
    /**
     * When non-null, most readers take the message from here instead of messageBytes.
     */
    private InputStream messageInputStream;

    private final static String LOG_STR = "IMAPEmail";
    
    /**
     * Constructor that takes the message bytes, the message input stream and the internal date. If an input stream
     * is given, the headers are parsed out of it.
     * 
     * @param messageBytes
     * @param messageInputStream
     * @param internalDate
     */
    public IMAPEmail(byte[] messageBytes, InputStream messageInputStream, long internalDate) throws MessagingException {
        this.messageInputStream = messageInputStream;
        this.internalDate = internalDate;
        this.messageBytes = messageBytes;
        
        // InternetHeaders reads the stream up to the blank line ending the headers. The reset
        // afterwards lets later readers see the whole message again, but only if the stream
        // supports repositioning.
        if (messageInputStream != null) {
	        this.messageHeaders = new InternetHeaders(messageInputStream);
	        resetInputStream();
	        Enumeration lines = messageHeaders.getAllHeaderLines();
	        StringBuffer buffer = new StringBuffer();
	        while (lines.hasMoreElements()) {
	        	String oneLine = lines.nextElement().toString();
	        	buffer.append(oneLine).append("\r\n");
	        }
	        this.headerTextFromIS = buffer.toString();
        }
    }
    
    /**
     * Formats a Java Date instance to IMAP internalstring format.
     * 
     * @param d            The java.util.Date to be formatted into a date-time string.
     * @return             The formatted date-time string.
     */
    public String formatInternalDate(Date d) {
        StringBuffer sb = new StringBuffer();

        // NOTE: SimpleDateFormat uses more than one Calendar.
        // Unfortunately Calendar is synchronized, lets hope that
        // SimpleDateFormat isn't (can't imagine why it would be).
        // We'll synchronize on the SimpleDateFormat, just to be safe
        //
        synchronized(df) {
            // FieldPosition(0) is required by the format overload but its result is not used; the
            // text is appended straight into sb.
            df.format(d, sb, new FieldPosition(0));
        }

        // The offset comes from the default zone at that instant, so daylight saving is included.
        // For example, -18000000 ms gives -300 minutes, which appends "-" and then 300 minutes as
        // 5 hours and 0 minutes, producing "-0500". +19800000 ms gives "+0530".
        TimeZone tz = TimeZone.getDefault();
        int offset = tz.getOffset(d.getTime());
        int rawOffsetInMins = offset / 60 / 1000;

        if (rawOffsetInMins < 0) {
            sb.append('-');
            rawOffsetInMins = -rawOffsetInMins;
        } else
            sb.append('+');

        int offsetInHrs    = rawOffsetInMins / 60;
        int offsetInMins   = rawOffsetInMins % 60;

        // Writes hours and minutes as exactly two digits each, giving the four-digit HHMM part of
        // the offset.
        sb.append(Character.forDigit(offsetInHrs / 10, 10));
        sb.append(Character.forDigit(offsetInHrs % 10, 10));
        sb.append(Character.forDigit(offsetInMins / 10, 10));
        sb.append(Character.forDigit(offsetInMins % 10, 10));

        return sb.toString();
    }
    
    
    /**
     * @param oneOption
     * @return
     */
    public byte[] getBODY(CommandOption oneOption) {
    	final String NL = "\r\n";
    	
        List<String> commandParameters = oneOption.getParameter();
        ByteArrayOutputStream memBuffer = new ByteArrayOutputStream();

        // Rewinds the stream before reading, because an earlier call may have consumed part or all
        // of it.
        resetInputStream();

        boolean isHeaderRequested = false;

        try {
            // A named section with no header-field list picks one branch. The checks run in order,
            // so a section containing ".mime" is handled as part headers before the generic
            // isSectionForMime test can claim it.
            if (!oneOption.getSection().equals("") && oneOption.getParameter().size() == 0) {

                if (oneOption.getSection().equalsIgnoreCase("HEADER")) {
                	String value;
                    if (messageInputStream != null) {
                		value = headerTextFromIS;
                	} else {
                		value = ImapServerUtilityMethods.readEmailHeader(messageBytes);
                	}
                    if (value != null) {
                    	value = value.trim();
                    }
                    // Adds a CRLF pair, so the header block ends with the blank line that
                    // separates headers from body.
                    value = new StringBuilder(String.valueOf(value)).append(NL).append(NL).toString();
                    memBuffer.write(value.getBytes());
                } else if (oneOption.getSection().equalsIgnoreCase("TEXT") || oneOption.getOption().equalsIgnoreCase("RFC822.TEXT")) {
                    if (messageInputStream != null) {
                    	memBuffer.write(ImapServerUtilityMethods.readEmailBodyAsBytes(messageInputStream));
                	} else {
                		memBuffer.write(ImapServerUtilityMethods.readEmailBodyAsBytes(messageBytes));
                	}
                } else if (oneOption.getSection().toLowerCase().indexOf(".mime") >= 0) {
                	String value;
                    if (messageInputStream != null) {
                		value = ImapServerUtilityMethods.readEmailMime(messageInputStream, oneOption.getSection());
                	} else {
                		value = ImapServerUtilityMethods.readEmailMime(messageBytes, oneOption.getSection());
                	}
                    value = new StringBuilder(String.valueOf(value)).append(NL).append(NL).toString();
                    memBuffer.write(value.getBytes());

                } else if (oneOption.isSectionForMime()) {
	                if (messageInputStream != null) {
	                	// A null part from the stream path is skipped, which leaves the buffer
	                	// unchanged for that section.
	                	byte[] bytesToBeWritten = ImapServerUtilityMethods.readEmailBodyPart(messageInputStream, oneOption.getSection());
	                	if (bytesToBeWritten != null) {
	                		memBuffer.write(bytesToBeWritten);
	                	}
	                } else {
	                	memBuffer.write(ImapServerUtilityMethods.readEmailBodyPart(messageBytes, oneOption.getSection()));
	                }
	            }
            }

            // Header-field requests: each named header that has a non-empty value is written as
            // "Name: value" plus CRLF, in the order given.
            if (commandParameters != null) {

                StringBuffer output = new StringBuffer(32768);
                for (int i = 0; i < commandParameters.size(); i++) {
                    String oneParameter = commandParameters.get(i).toString();

                    String value;
                    if (messageHeaders != null) {
                    	value = ImapServerUtilityMethods.readEmailHeader(messageHeaders, oneParameter);
                	} else {
                		value = ImapServerUtilityMethods.readEmailHeader(messageBytes, oneParameter);
                	}
                    if (value != null && !value.isEmpty()) {
                        String header = new StringBuilder(oneParameter.trim()).append(": ").append(value).toString();
                        output.append(header).append(NL);
                        isHeaderRequested = true;
                    }
                }

                // The closing blank line is added only when at least one header was written;
                // otherwise the block stays empty.
                if (isHeaderRequested) {
                    output.append(NL);
                }
                memBuffer.write(output.toString().getBytes());
            }

        } catch (IOException e) {
            LoggingFW.log(40000, this, "Unable to read email body. Inside IMAPEmail.getBODY(). " + e.getMessage());
        }

        return memBuffer.toByteArray();
    }


    /**
     * @param oneOption
     * @return
     */
    public List<String> getBODY_PEEK(CommandOption oneOption) {
        List<String> output = new ArrayList<String>();

        // Placeholder first line; its literal size "{0}" is replaced once the content length is
        // known.
        String completeCommandText = oneOption.reverseEngineering("BODY.PEEK", "BODY") + "{" + 0 + "}";
        output.add(completeCommandText);

        List<String> commandParameters = oneOption.getParameter();
        int headerLength = 0;
        resetInputStream();

        if (!oneOption.getSection().equals("") && oneOption.getParameter().size() == 0) {

            String value = "";

            if (oneOption.getSection().equalsIgnoreCase("HEADER")) {
                if (messageInputStream != null) {
            		value = headerTextFromIS;
            	} else {
            		value =  ImapServerUtilityMethods.readEmailHeader(messageBytes);
            	}
            } else if (oneOption.getSection().equalsIgnoreCase("TEXT")) {
                if (messageInputStream != null) {
            		value = ImapServerUtilityMethods.readEmailBody(messageInputStream);
            	} else {
            		value = ImapServerUtilityMethods.readEmailBody(messageBytes);
            	}
            } else if (oneOption.getSection().toLowerCase().indexOf(".mime") >= 0) {
                if (messageInputStream != null) {
            		value = ImapServerUtilityMethods.readEmailMime(messageInputStream, oneOption.getSection());
            	} else {
            		value = ImapServerUtilityMethods.readEmailMime(messageBytes, oneOption.getSection());
            	}
            } else if (oneOption.isSectionForMime()) {
            	byte[] memBuf;
            	
                if (messageInputStream != null) {
            		memBuf = ImapServerUtilityMethods.readEmailBodyPart(messageInputStream, oneOption.getSection());
            	} else {
            		memBuf = ImapServerUtilityMethods.readEmailBodyPart(messageBytes, oneOption.getSection());
            	}

                // Part bytes are decoded as UTF-8 into a string. A null part becomes the empty
                // string.
                try {
                	if (memBuf == null) {
                		value = "";
                	} else {
                		value = new String(memBuf, "UTF-8");
                	}
                } catch (UnsupportedEncodingException e) {
                	value = new String(memBuf);
                }
            }

            output.add(value);
            // Counts characters, not encoded bytes, toward the literal size.
            headerLength += value.length();
        }
        if (commandParameters != null) {

            for (int i = 0; i < commandParameters.size(); i++) {
                String oneParameter = commandParameters.get(i).toString();

                String value;
                if (messageHeaders != null) {
            		value = ImapServerUtilityMethods.readEmailHeader(messageHeaders, oneParameter);
            	} else {
            		value = ImapServerUtilityMethods.readEmailHeader(messageBytes, oneParameter);
            	}

                if (!value.equals("")) {
                    String header = new StringBuilder(oneParameter.trim()).append(": ").append(value).toString();
                    output.add(header);
                    headerLength += header.length();
                }
            }


            // Adds 2 for each list entry, including the first line, to cover CRLF. For example, a
            // HEADER section of 100 characters gives two entries, so the size is 100 + 2 * 2 =
            // 104. With only the first line present, the size is fixed at 2.
            if (output.size() > 1){
                headerLength = headerLength + (output.size() * 2);
            }else{
                headerLength = 2;
            }


            // Rebuilds the first line from the option text with the computed literal size in
            // braces.
            String firstLine = oneOption.reverseEngineering("BODY.PEEK", "BODY").trim()+" ";
            output.set(0, firstLine + "{" + headerLength + "}");

            return output;
        }

        // Without a parameter list the method returns null even if section content was gathered.
        return null;
    }

    /**
     * Returns an email header. It could be something like "TO" or "FROM" etc.
     * 
     * @param headerName
     * @param isEmailType
     * @return
     */
    public String getEmailHeader(String headerName, boolean isEmailType) {
        StringBuffer result = new StringBuffer();
        
        resetInputStream();
        
        String oneHeaderLine;
        // The stream path looks the header up in the headers parsed by the constructor; the byte
        // path parses messageBytes.
        if (messageInputStream != null) {
    		oneHeaderLine = ImapServerUtilityMethods.readEmailHeader(messageHeaders, headerName);
    	} else {
    		oneHeaderLine = ImapServerUtilityMethods.readEmailHeader(messageBytes, headerName);
    	}

        if (oneHeaderLine != null && !oneHeaderLine.equals("")) {

            if (isEmailType) {
                // Address headers are unfolded, with CRLF removed and tabs turned into spaces,
                // before AddressParser splits them into IMAP address lists.
                oneHeaderLine = oneHeaderLine.replaceAll("\\r\\n", "");
                // Removing Tab character
                oneHeaderLine = oneHeaderLine.replaceAll("\\t", " ");
                result.append(parseEmail(oneHeaderLine));
            } else {
                try {
                    // MimeUtility.encodeText leaves all-ASCII text unchanged and turns other text
                    // into an RFC 2047 encoded-word. On failure the raw value is kept.
                    oneHeaderLine = MimeUtility.encodeText(oneHeaderLine);
                } catch (UnsupportedEncodingException e) {
                    LoggingFW.log(40000, this, e.getMessage(), e);
                }
                oneHeaderLine = oneHeaderLine.replaceAll("\\r\\n", "");
                oneHeaderLine = oneHeaderLine.replaceAll("\\t", " ");
                result.append("\"").append(ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(oneHeaderLine)).append("\"");
            }
            result.append(" ");

        } else {
            // A missing or empty header becomes NIL. Both outcomes end with a space so the
            // envelope fields can be concatenated.
            result.append("NIL ");
        }

        return result.toString();
    }

    /**
     * Returns an IMAP representation of an ENVELOPE string. The mime message is parsed using Java Mail; if that fails, the info is
     * parsed one header at a time.
     * 
     * @return
     */

    public String getENVELOPEString() {

    	// Stream-backed messages take a separate path that parses the stream instead of
    	// messageBytes.
    	if (messageInputStream != null) {
    		return getENVELOPEStringFromInputStream();
    	}
    	
        LoggingFW.log(10000, this, "About to create envelope string. ");
        ImapBodyStructure att = new ImapBodyStructure();
        JavaMailWrapper jmw = new JavaMailWrapper();

        if (messageBytes == null) {
            LoggingFW.log(40000, this, "Wanted to parse the envelope but messageBytes = null");
        }

        // Any exception here, including a null or unparseable messageBytes, drops to the
        // header-by-header fallback.
        try {
            LoggingFW.log(10000, this, "Creating mimeMessage for messageBytes that is " + messageBytes.length + " bytes long");
            MimeMessage message = jmw.createMimeMessage(messageBytes);
            att.parseMessage(message);

            String answer =  "ENVELOPE " + att.getSubject2();
            return answer;

        } catch (Exception e) {
            LoggingFW.log(40000, this, "Unable to parse envelope. " + e.getMessage(), e);
            return getENVELOPEString2ndOption();
        }
    }

    /**
     * Builds the envelope field by field: date, subject, then the From header used for three
     * slots, then To, CC, BCC, REPLYTO and MESSAGE-ID.
     */
    private String getENVELOPEString2ndOption(){
        StringBuffer result = new StringBuffer();

        result.append("ENVELOPE (");
        result.append(getEmailHeader("DATE", false));
        result.append(getSubjectHeader());
        result.append(getEmailHeader("From",true));
        result.append(getEmailHeader("From",true));
        result.append(getEmailHeader("From",true));
        result.append(getEmailHeader("To",true));
        result.append(getEmailHeader("CC",true));
        result.append(getEmailHeader("BCC",true));
        result.append(getEmailHeader("REPLYTO",false));
        result.append(getEmailHeader("MESSAGE-ID",false));
        // Each piece ends with a space, so inserting before the last character places the closing
        // parenthesis just before the final space.
        result.insert(result.toString().length()-1, ")");
        
        return result.toString();
    }

    private String getENVELOPEStringFromInputStream() {
    	if (messageInputStream == null) {
    		return "";
    	}
    	
    	// Repositions the stream so JavaMail parses the message from its first byte.
    	resetInputStream();
    	
        LoggingFW.log(10000, this, "About to create envelope string. ");
        ImapBodyStructure att = new ImapBodyStructure();

        try {
            MimeMessage message = ImapServerUtilityMethods.createMimeMessageFromInputStream(messageInputStream);
            att.parseMessage(message);

            String answer =  "ENVELOPE " + att.getSubject2();
            return answer;

        } catch (Exception e) {
            LoggingFW.log(40000, this, "Unable to parse envelope. " + e.getMessage(), e);
            return getENVELOPEString2ndOption();
        }
    	
	}

	/**
     * Returns the string of the form: INTERNALDATE "...."
     * 
     * @return
     */
    public String getINTERNALDATE() {
        String date;
        // Chosen by the use.rfc.3501.internmail system property, read once when the class loads
        // and defaulting to true. Otherwise JavaMail's MailDateFormat is used.
        if (useImapFormatForInternetdate) {
        	date = formatInternalDate(new Date(internalDate));
        	LoggingFW.log(10000, LOG_STR, "Using new date format: " + date);
        } else {
	        SimpleDateFormat sdf = new MailDateFormat();
	        date = sdf.format(new Date(internalDate));
        }
        
        // A blank result is replaced with the current time in the internal-date format.
        if (date.trim().length() == 0) {
            // we need to set a date
            date = formatInternalDate(new Date(System.currentTimeMillis()));
        }
        
        String internalDate = "INTERNALDATE \"" + date + "\"";
        return internalDate;
    }

    /**
     * @return the messageBytes
     */
    public byte[] getMessageBytes() {
        // Byte-backed messages return the stored array itself; stream-backed ones are read fully
        // on each call.
        if (messageInputStream == null) {
        	return messageBytes;
        }
        
        resetInputStream();
        try {
            return TGlob.inputStreamToBytes(messageInputStream);
        } catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage());
            // A read failure is logged and yields an empty array rather than null.
            return new byte[0];
        }
    }
    
    public int getMessageBytesLength() {
        if (messageInputStream != null) {
        	resetInputStream();
        	try {
				// Reports what the stream's available() gives after repositioning, and 0 if that
				// call fails.
				return messageInputStream.available();
			} catch (IOException e) {
				return 0;
			}
        }
        
    	return messageBytes.length;
    }
    

    /**
     * Returns the length of the message in bytes, in the form RFC822.SIZE 00000
     * 
     * @return
     */
    public String getRFC822_SIZE() {
        // Uses the same source choice as getMessageBytesLength, stream first and then bytes.
        int length = getMessageBytesLength();
        return "RFC822.SIZE " + length;
    }

    /**
     * @return
     */
    public String getSubjectHeader() {

        StringBuffer result = new StringBuffer();
        resetInputStream();
        String theSubjectLine;
        
        if (messageInputStream != null) {
    		theSubjectLine = ImapServerUtilityMethods.readEmailHeader(messageHeaders, "SUBJECT");
    	} else {
    		theSubjectLine = ImapServerUtilityMethods.readEmailHeader(messageBytes, "SUBJECT");
    	}

        // Unlike getEmailHeader, only CRLF is stripped here; tab characters are kept.
        if (theSubjectLine != null && !theSubjectLine.equals("")) {
            try {
                theSubjectLine = MimeUtility.encodeText(theSubjectLine);
            } catch (UnsupportedEncodingException e) {
                LoggingFW.log(40000, this, e.getMessage(), e);
            }
            theSubjectLine = theSubjectLine.replaceAll("\\r\\n", "");
            result.append("\"").append(ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(theSubjectLine)).append("\"");
            result.append(" ");

        } else {
            result.append("NIL ");
        }

        return result.toString();
    }

    /**
     * Given a string representation of the email address, it will parse it (just once) to extract its internals parts and return those needed for IMAP
     * commands..
     * 
     * @param emailLine
     * @return
     */
    public String parseEmail(String emailLine) {

        // Each address becomes one IMAP address structure: personal name, NIL for the route,
        // mailbox user, then host. All of them are wrapped together in one outer pair of
        // parentheses.
        AddressParser addressParser = new AddressParser();

        AddressInfo allAddresses[] = addressParser.parse(emailLine);

        StringBuffer result = new StringBuffer();

        result.append("(");
        for (int i = 0; i < allAddresses.length; i++) {

            String address = allAddresses[i].getDomain();
            String name = allAddresses[i].getPersonal();
            String userId = allAddresses[i].getUserId();

            // The name is escaped first and then MIME-encoded. If encoding fails, the escaped name
            // is used as is.
            if (name != null && !name.equals("")) {

                try {
                    result.append("(\"").append(MimeUtility.encodeText(ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(name))).append("\" ");
                } catch (UnsupportedEncodingException ex) {
                    result.append("(\"").append(ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(name)).append("\" ");
                }

            } else {
                result.append("(NIL ");
            }

            result.append("NIL ");

            if (userId != null && !userId.equals("")) {
                result.append("\"").append(ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(userId)).append("\" ");

            } else {
                result.append("NIL ");
            }

            // A missing host writes "NIL " before the closing parenthesis of that address.
            if (address != null && !address.equals("")) {
                result.append("\"").append(ImapServerUtilityMethods.getInstance().applyEscapeSequenceRule(address)).append("\"");

            } else {
                result.append("NIL ");
            }

            result.append(")");
        }

        result.append(")");

        return result.toString();
    }

    /**
     * Only a RestartableInputStream can be moved back to its start; any other stream stays where
     * the last reader left it.
     */
    private void resetInputStream() {
    	if (messageInputStream == null) {
    		return;
    	}
    	
    	if (messageInputStream instanceof RestartableInputStream) {
    		((RestartableInputStream)messageInputStream).repositionToStart();
    	}
		
	}
    
    
	/**
     * @param messageBytes
     *            the messageBytes to set
     */
    public void setMessageBytes(byte[] messageBytes) {
        // Only byte-path readers see the new array; while a stream is set, most readers keep using
        // the stream.
        this.messageBytes = messageBytes;
    }
}
