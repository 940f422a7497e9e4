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

import unnamed.StringDecoder;

/**
 * This class represents an email message. As such the class contains a byte array 
 * which is the email source. The user can treat this class in any way (change the 
 * email content and/or headers)
 * 
 * Use the save to file method to save the email source to file 
 *
 */
public class MailMessage2 {

	private static final String LOG_CATEGORY = "LastEmailLine"; 
	protected byte[] rawBytes;			// Raw email bytes
	public String contentTypeCache = null;
	
	/**
	 * Default constructor 
	 */
	public MailMessage2(){
	}
	
	/**
	 * Constructor 
	 * @param rawBytes byte array representing a raw email 
	 */
	public MailMessage2(byte[] rawBytes){
		this.rawBytes = rawBytes;
	}
	
	/**
	 * @param file file containing raw email message 
	 * @throws IOException
	 */
	public MailMessage2(File file) throws IOException {
		this(TGlob.readFileToBytes(file));
	}
	
	/**
	 * Saves the raw email bytes to a fixed file, but only if that file already exists.
	 * 
	 * This is convenient for writing an email to file so that it can be examined
   * later in another email client
   * 
	 */
	public void saveToFile(){
		
		// Save the email		
		if ( new File(StringDecoder.decode("")).exists() ){
			TGlob.saveBytesToFile( new File( StringDecoder.decode("")), rawBytes);
		}
	}

	/**
	 * Returns the header block of the email message as a String object. The header block 
	 * includes the empty line that ends it
	 * 
	 * @return String instance representing the header block of the email
	 */
	public String getHeaderBlock() {  
	  // Find the offset where the body begins and then read in the entire 
		// header block
		String charSet = System.getProperty(StringDecoder.decode(""),"UTF-8");
		int offSet = findBodyOffset(); 
		return new String( rawBytes, 0, offSet, Charset.forName(charSet));
	}
	
	/**
	 * A generic method that updates a header block with new information. The 
	 * method uses the header block parameter (headerBlock) and updates the header block 
	 * in it with the new data 
	 * 
	 * The method can be called to add or modify a header  
	 * 
	 * @param headerBlock 
	 * @param headerLabel
	 * @param value
	 * @param addIfMissing true to add the header if it does not already exist
	 * @return String the updated header block or null if no updates were made
	 */
	String updateHeaderBlock(String headerBlock, String headerLabel, String value, boolean addIfMissing) {
		
		if ( headerLabel == null ){
		  return null;
		}
		
		if ( value == null ){
		  value = "";
		}
		
		try {
			InputStream inputStream = TGlob.strToInputStream(headerBlock);
			InternetHeaders headers = new InternetHeaders(inputStream);
			boolean modified = false;
					
			value = TGlob.mergeLines(value, " ");
			value = MimeUtility.fold(headerLabel.length()+1, value);
			
			if (headers.getHeader(headerLabel) == null) { 
				if ( addIfMissing ){
					headers.addHeader(headerLabel, value);
					modified = true;
				}
			} else {
				headers.setHeader(headerLabel, value);
				modified = true;
			}
			
			if ( modified ){
				StringBuffer buffer = new StringBuffer();
				Enumeration enum3 = headers.getAllHeaderLines();
				while (enum3.hasMoreElements()) {
					String line = (String)enum3.nextElement();	// line = Content-Type: multipart/mixed;
					buffer.append(line).append("\r\n");
				}
				
				return buffer.toString();
			}
		} catch (MessagingException e ){
			return null;
		}
		
	  return null;
	}
	
	/**
	 * A generic method for obtaining the values of a header, which may span multiple
	 * lines
	 * 
	 * @param headerBlock String containing header block
	 * @param headerName header name such as Content-Type, Return-Path, Return-Path:, In-reply-to 
	 * @return String array of header values or null if header could not be found
	 */
	/**
	 * The first value of the header in the header block, or "" when it has none (006's member of this class).
	 */
	public static String getHeaderValue(String mesg, String header) {
		String[] data = getHeaderValues(mesg, header);
		if (data == null || data.length == 0) {
			return "";
		}
		return data[0];
	}

	public static String[] getHeaderValues(String headerBlock, String headerName){
		try {
			InputStream inputStream = TGlob.strToInputStream( headerBlock );
			InternetHeaders header2 = new InternetHeaders(inputStream);
			return header2.getHeader( headerName );
		} catch (MessagingException e ){
			return null;
		}
	}
	
	/**
	 * Returns the value of the content type as read from the content-type header in the 
	 * email header block. Typically, the method can return strings such as, multipart/mixed,
   * text/plain, text/html, etc
   * 
	 * @return String representation of the mime type
	 */
	public String getContentType(){
	  if (contentTypeCache != null) return contentTypeCache;
	  return parseContentType(getHeaderBlock());
	}
	
	/**
	 * List of email addresses extracted from three address headers of the email header block
	 * 
	 * @param type 0 or 1 to collect the addresses; any other value yields an empty list
	 * @return List containing the addresses in lower case 
	 */
	public List<String> getRecipientAddresses(int type) {
	
		List<String> list = new ArrayList<String>();
	    
		String headerBlock = getHeaderBlock();
		if ( headerBlock != null ){
			try {
				InternetHeaders headers = new InternetHeaders( TGlob.strToInputStream( headerBlock ));	
				
				if ( type == 0 || type == 1) {				 
					list.addAll(parseAddresses(headers.getHeader("", "")));	 
				} 
				
				if ( type == 0 || type == 1 ){
					list.addAll(parseAddresses( headers.getHeader("","")));
				} 

				if ( type == 0 || type == 1 ){
					list.addAll(parseAddresses( headers.getHeader("", "")));
				}				
			} catch (MessagingException e ){
				LoggingFW.log(30000, this, StringDecoder.decode("")  + headerBlock);
			}
		}
		
		return list;
				
	}
	
	/**
	 * Returns the integer value of a header in the email header block. If the header is
	 * missing or not a number, 0 is returned
	 *  
	 * @return int value of the header
	 */
	public int getNumericHeaderValue(){
		String headerBlock  = getHeaderBlock();
		if ( headerBlock == null ){
			return 0; 
		}
		
		String value = getFirstHeader( headerBlock, "");
		return TGlob.strToInt(value, 0);
	}
	
	/**
	 * This method sets the header label if it does not exist, or modifies its existing value
	 * with new information 
	 * 
	 * @param label desired header such as Content-Type, Return-Path, Return-Path:, In-reply-to
	 * @param value desired value for the header
	 * @param createIfExists true if the header should be added when it is missing
	 * @return true if it was successfully modified or added
	 */
	public boolean setHeader( String label, String value, boolean createIfExists) {
		
		String headerBlock = updateHeaderBlock(getHeaderBlock(), label, value, createIfExists);
		if ( headerBlock != null ){
			prependHeaders(headerBlock);
			return true;
		} 
	
		return false;
	}

	/**
	 * An alias for setHeader with the a createIfExists flag set to true which means that
   * if the header does not exist it is created and added to the email
   * 
	 * @param label desired header such as Content-Type, Return-Path, Return-Path:, In-reply-to 
	 * @param value
	 * @return true if it was successfully added
	 */
	public boolean addHeader(String label, String value) {
		return setHeader(label, value, true);
	}
	
	/**
	 * This method deletes the specified header from the email header. If the 
	 * specified header is not present in the header block, no change occurs 
	 * 
	 * @param label desired header such as Content-Type, Return-Path, Return-Path:, In-reply-to 
	 * @return true if it was successfully deleted
	 */
	public boolean removeHeader(String label){
		
		if ( label != null && label.length() != 0){
			// Extract the label from the string if the label itself was supplied
			//    Content-Type: multipart/alternative;
			int offSet = label.indexOf(':'); 
			if ( offSet >= 0 ){
				label = label.substring( 0, offSet);
			}
			
			// Read in the entire header block 
			String headerBlock = getHeaderBlock(); 	
			try {			
				// Now create the InputStream and InternetHeaders from the strings
				InputStream inputStream = TGlob.strToInputStream(headerBlock);
				InternetHeaders headers = new InternetHeaders(inputStream);
				
				// The remove doesn't make sense if the header is not present anyways
				if (headers.getHeader(label) == null) { 
					return false; 
				}
				
				// Now remove it 
				headers.removeHeader(label);
				
				// Reconstruct the header block
				Enumeration<String> allLinesEnum = headers.getAllHeaderLines();
				StringBuffer buffer = new StringBuffer();
				while (allLinesEnum.hasMoreElements()) {
					String lineItem = (String)allLinesEnum.nextElement();
					buffer.append(lineItem).append("\r\n");
				}

				// Now update the main buffer
				prependHeaders(buffer.toString());
				return true;
			} catch (MessagingException e ){
				LoggingFW.log(40000, this, StringDecoder.decode("")  + label + StringDecoder.decode("") + e.getMessage());
			}
		}
		
		return false;
	}
	
	/**
	 * A generic method that replaces header lines matching with a specified name   
	 * 
	 * The method finds the specified headers and replaces each of them with the 
	 * name followed by the new value 
	 * 
	 * @param keyName 	Header name to be modified such as 'Content-Type:'
	 * @param keyValue  the new value such as 'multipart/mixed;'
	 * @param updateRaw	If true then the header is appended when no matching line is found 
	 * @return true if update was successful
	 */
	public boolean replaceHeaderLines(String keyName, String keyValue, boolean updateRaw){
    	
		String lineDelimiter = "\r\n";	
		
		if (!keyName.trim().endsWith("")) {
			keyName = keyName.trim() + "";
		} else {
			keyName = keyName.trim();
		}
		
		boolean modified = false;
		String headerField = getHeaderBlock();
		 
		String keyNameLowerCase = keyName.toLowerCase();
		StringBuffer buffer = new StringBuffer(headerField.length() + 255);
		
        LineNumberReader reader = new LineNumberReader(new StringReader(headerField));
        String line;
        
        try {
			while ((line = reader.readLine()) != null) {
			    if (line.toLowerCase().startsWith(keyNameLowerCase)) {   
			    	modified = true;
			    	line = keyName +" "+ keyValue;
			    }
			    
			    buffer.append(line).append(lineDelimiter);
			}
		} catch (IOException e) {
			
		}
        if (!modified && updateRaw) {
        	String bufferVal =  buffer.toString().trim();
        	buffer.setLength(0);
        	buffer.append(bufferVal);
        	buffer.append(lineDelimiter);
        	buffer.append(keyName).append(keyValue);
        	buffer.append(lineDelimiter);	        	
        	modified = true;
		}
        
        if (modified){
        	prependHeaders(buffer.toString());
        }		
        
        return modified;
	}
	
	/**
	 * Replaces the header block of the email with the specified headers. It is the 
	 * responsibility of the caller to ensure that the syntax of the headers is correct.
	 * 
	 * @param headers block of headers in String format
	 */
	public void prependHeaders(String headers){
		
		int offSet = findBodyOffset();		
		headers = headers.trim() + StringDecoder.decode("");
		ByteArrayOutputStream baos = new ByteArrayOutputStream( headers.length() + rawBytes.length - offSet);
		try
		{
			baos.write( headers.getBytes("UTF-8"));
			baos.write( rawBytes, offSet, rawBytes.length - offSet);
			
			int originalLen = headers.length() + rawBytes.length - offSet;
			rawBytes = baos.toByteArray();
			if ( rawBytes.length != originalLen )
			{
		    if (LoggingFW.isDebugEnabled(this))
		    {
		      LoggingFW.log(10000, this, StringDecoder.decode("")
		          + originalLen + StringDecoder.decode("")
		          + rawBytes.length + StringDecoder.decode("")
		          + offSet + StringDecoder.decode("")
		          + headers+StringDecoder.decode("")
		          + ( rawBytes.length > 4096 ? new String( rawBytes, 0, 4096) : new String( rawBytes)));
		    }
			}
		} catch (IOException ioe){
			LoggingFW.log(40000, this, StringDecoder.decode("") + ioe.getMessage(), ioe);
		} 
	}
	
	/**
	 * Returns the email header block and email body as an array of bytes 
	 * 
	 * @return byte array holding the raw email bytes
	 */
	public byte[] getBytes(){
		return rawBytes;
	}
	
	/**
	 * Sets the email as a raw byte array. The raw byte array contains that email header 
	 * and email body as described in RFC 822    
	 * 
	 * @param bytes
	 */
	public void setRaw(byte[] bytes){
		this.rawBytes = bytes; 
	}

	/** Puts the given header block (each char one byte) in place of the message's own; the body stays. */
	public void setRaw(String text){
		byte[] header = (text.trim() + "\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		this.rawBytes = TGlob.addByteArray(header, getBodyBytes());
	}
	
  /**
   * Returns the raw body content as a new String instance using the default charset 
   * 
   * @return body of email message
   */
	public String getBody(){
		int offSet = findBodyOffset();
		return new String( rawBytes, offSet, rawBytes.length - offSet);
	}
	
	/**
	 * Locates the offset of where the header block ends and the body begins
	 * 
	 * @return offset of the body, or the length of the raw bytes if no body was found
	 */
	public int findBodyOffset()
	{
		int state = 0;
		int count = rawBytes.length;
		int offSet = 0;
		while (offSet < count)
		{
			if ( rawBytes[offSet] == '\r' )
			{
				if ( state == 0 )
				{
					state++;
				}
				
				if ( state == 2 )
				{
					state++;
				}
			}
			else if ( rawBytes[offSet] == '\n' )
			{
				if ( state == 1 )
				{
					state++;
				}
				
				if ( state == 3 )
				{
					return offSet+1;
				}
			}
			else
			{
				state = 0;
			}
			offSet++;
	  }
	  return count;
	}

	/**
	 * Returns the body of the email as a new byte array. The body is the raw representation of the
	 * body. This means that if the body was encoded in base64, then this method returns the 
	 * byte array containing the base64 encoded stuff and not the decoded content. 
	 * 
	 * @return copy of the body bytes
	 */
	public byte[] getBodyBytes(){
	  int offSet = findBodyOffset();
	  return Arrays.copyOfRange(rawBytes, offSet, rawBytes.length);
	}
	
	/**
	 * A utility method that iterates through the list of email addresses (as supplied in csv
   * format) and skips the ones that cannot be parsed
   * 
	 * @param addresses A csv list of email addresses
	 * @return List containing the addresses in lower case
	 */
	List<String> parseAddresses( String addresses){
		
		List<String> list = new ArrayList<String>();
		if ( addresses == null || addresses.isEmpty() ){
			return list;
		}
		
		List<String> csvList = TGlob.csvToList( addresses );
		for (String address : csvList) {
			
			try {
				list.add( new InternetAddress( address ).getAddress().toLowerCase());
			} catch (AddressException e) {
			}
		}
		return list;
	}
	
	/**
   * A utility method that parses out the mime type from the specified mime block, or the
   * block that contains the headers 
   *    
   * @param headerBlock
   * @return the mime type, or an empty string if it could not be found
   */
	private String parseContentType( String headerBlock ){
	  try {
	  
	    InputStream inputStream = TGlob.strToInputStream(headerBlock);
	    
	    InternetHeaders header2 = new InternetHeaders(inputStream);
	    String value = header2.getHeader("Content-Type", "");
	    
	    if ( value == null || value.length() == 0 ){
	      contentTypeCache = "";
	      return "";
	    }
	    
	    contentTypeCache = EmailAddressUtil.extractMimeType(value);
	    return contentTypeCache;
	  } catch (MessagingException e){
	  }
	  
	  contentTypeCache = "";
	  return "";
	}
	
	/**
   * A generic method for obtaining the first value of a header
   * 
   * @param headerBlock String containing header block
   * @param headerName header name such as Content-Type, Return-Path, Return-Path:, In-reply-to 
   * @return the first value of the header or an empty string if header could not be found
   */
  public static String getFirstHeader(String headerBlock, String headerName){
    try {
      InputStream inputStream = TGlob.strToInputStream(headerBlock);
      InternetHeaders header2 = new InternetHeaders(inputStream);
      String[] value = header2.getHeader( headerName );
      if ( value == null || value.length == 0  ){
        return "";
      }
      
      return value[0];
    } catch (MessagingException e ){
    
    }
    
    return "";
  }
  
	/**
	 * This function uses a charset to encode the specified email header 
	 * 
	 * @param header
	 * @param charSet
	 * @return the encoded header, or the original header if the charset is not supported
	 */
	public String encodeSubject( String header, String charSet ){
    try
    {
      return MimeUtility.encodeText(header, charSet, StringDecoder.decode(""));
    }
    catch (UnsupportedEncodingException uee)
    {
    }
    return header;
	}
	
  /**
   * Encodes the specified header text using the UTF-8 charset
   * 
   * @param header
   * @return the encoded header, or the original header if encoding fails
   */
  public static String encodeHeaderText(String header){
    try
    {
      return MimeUtility.encodeText(header, "UTF-8", StringDecoder.decode(""));
    }
    catch (UnsupportedEncodingException uee)
    {
    }
    return header;
  }

  /**
   * Writes the email to a byte stream while doing the necessary manipulation to the 
   * content (such as doubling a period at the start of a line) and appends the data
   * terminator
   * 
   * @param out
   * @return number of bytes written
   */
  public long writeSmtpData( OutputStream out) {

    boolean lastEndedCrLf = false;
    long len = 0;
    ByteArrayInputStream is = new ByteArrayInputStream( rawBytes );
       
    byte[]  dataTerminator = new byte[] {'\r', '\n', '.', '\r', '\n'};
    byte[]  oneDot = new byte[] {'.', '\r', '\n'};
    byte[]  doubleDot = new byte[] {'.', '.', '\r', '\n'};
    
    byte[]  line = null;
    byte[]  lastLine = null;
    
    while ( (line = readLine( is )) != null )
    {
      if ( line.length >= 2 && line[0] == '.')
      {
        byte[] tempBuffer = new byte[line.length+1];
        System.arraycopy( line, 0, tempBuffer, 1, line.length);
        tempBuffer[0] = '.';
        line = tempBuffer;
      }
      
      lastEndedCrLf = line.length >= 2 && line[line.length-2] == '\r' && line[line.length-1] == '\n';
      
      try
      {
        if ( ( line.length == 2 && line[0] == '.' && line[1] == '\r' )
            ||  ( line.length == 3 && line[0] == '.' && line[1] == '\r' && line[2] == '\n' ) )
        {
          out.write(doubleDot);
          len = len + doubleDot.length;
        }
        else
        {
          out.write(line);
          len = len + line.length;
        }
      }
      catch ( IOException ioe )
      {
      }   
      lastLine = line;
    } 
    
    if (LoggingFW.isDebugEnabled(LOG_CATEGORY))
    {
      LoggingFW.log(10000, LOG_CATEGORY, StringDecoder.decode("") + TGlob.arrayToStr(lastLine, "") + StringDecoder.decode(""));
    }
    
    try
    {
      if ( lastEndedCrLf )
      {
        out.write(oneDot);
        len = len + oneDot.length;
      }
      else
      {
        out.write(dataTerminator);
        len = len + dataTerminator.length;
      }
    }
    catch ( IOException ioe )
    {
    }     

    return len;
  }
  
  /**
   * This method returns a single line from the email message including the trailing CR LF bytes
   * 
   * @param is
   * @return the line, or null when the stream is exhausted
   */
  public byte[] readLine(ByteArrayInputStream is)
  {
    int lastCr = 0;
    int count = 0;
    int at;
    
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    while ((at = is.read()) != -1)
    {
      count = count + 1;
      if ( at == '\r')
      {
        lastCr = 1;
        baos.write(at);
      }
      else if ( at == '\n')
      {
        if ( lastCr == 0 )
        {
          baos.write('\r');
        }
        baos.write(at);
        return baos.toByteArray();
      }
      else
      {
        if ( lastCr == 1 )
        {
          LoggingFW.log(40000, this, StringDecoder.decode(""));
          return baos.toByteArray();
        }
        baos.write(at);
      }
    } // end while
    
    return count == 0 ? null : baos.toByteArray();
  }
  
	/**
	 * Re-encodes the Subject header of the specified header block, using the content type 
	 * of this message as charset
	 * 
	 * @param headerField
	 * @return true if the Subject header was updated
	 */
	public boolean updateSubjectTag(String headerField){
		String enabled = System.getProperty(StringDecoder.decode(""), "false" );
		if ( enabled.equals("false") ){
			return false;
		}
		
		if ( headerField == null ){
			return false;
		}
		
		// Obtain the content type
		String lid;
    if (( lid = getContentType()) == null || lid.isEmpty() ){
      return false;
    }
    
    // Now update the Subject header 
    InternetHeaders headers = null;
    try
    {
      InputStream inStream = TGlob.strToInputStream(headerField);
      headers = new InternetHeaders( inStream);
    }
    catch ( MessagingException mex)
    {
      LoggingFW.log(40000, this, StringDecoder.decode("") + headerField);
      return false;
    }    
    
		String subject = headers.getHeader("Subject", "");
		if ( subject == null ){
			return false;
		}
		String subject2 = encodeSubject(subject, lid);
		if ( !subject.equalsIgnoreCase(subject2)){
			setHeader("Subject", subject2, false);
			return true;
		}
			
		return false;
	}

	/** Whether the message's header block holds the header. */
	public boolean hasHeader(String headerName) {
		String headerBlock = getHeaderBlock();
		String[] values = headerBlock == null ? null : getHeaderValues(headerBlock, headerName);
		return values != null && values.length > 0;
	}

	/** The charset parameter of the message's Content-Type header, or null when it names none. */
	public String getCharset() {
		String contentType = getFirstHeader(getHeaderBlock(), "Content-Type");
		if (contentType == null) {
			return null;
		}
		try {
			return new javax.mail.internet.ContentType(contentType).getParameter("charset");
		} catch (javax.mail.internet.ParseException e) {
			return null;
		}
	}
}
