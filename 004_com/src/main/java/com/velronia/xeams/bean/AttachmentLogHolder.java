/*
 * Parses one line of the attachment log into typed fields and exposes them for display. The
 * constructor splits the line on '|' and reads nine tokens in a fixed order: time, lcid, size,
 * sender, direction, recipient, a STARTTLS flag, message type and a Base64-encoded file name. Too
 * few tokens or any parse failure leaves valid false, so callers must check isValid before
 * trusting the other fields.
 */
package com.velronia.xeams.bean;

import com.velronia.commons.util.Base64FileUtils;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;

import org.apache.commons.lang.StringEscapeUtils;

import unnamed.StringDecoder;

public class AttachmentLogHolder {
	
	public void setDateStr(String dateStr) {
		this.dateStr = dateStr;
	}
	
	private long logTime;
	private String fileName;
	private int fileSize;
	private String sender;
	private String recipient;
	private String dateStr;
	private int direction;
	private int msgType;
	private int lcid;
	private boolean startTLSUsed;
	private boolean valid;
	
	public String getFileSizeStr() {
		return TGlob.formatFileSize( fileSize );
	}
	
	public String getSender() {
		return sender;
	}

	public int getLcid() {
		return lcid;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public int getMsgType() {
		return msgType;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public int getDirection() {
		return direction;
	}

	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * Returns an empty string for a null name and an HTML-escaped copy otherwise, so the name can
	 * be placed in a page; getFileName returns the raw decoded value.
	 */
	public String getFileNameForWeb() {
		if ( fileName == null ) {
			return "";
		} else
			return StringEscapeUtils.escapeHtml( fileName );
	}
	
	public String getDateStr() {
		return dateStr;
	}

	public long getLogTime() {
		return logTime;
	}

	/**
	 * Maps message types 0, 1 and 2 to labels; any other value yields an empty string, unlike
	 * getMsgTypeStr4Search, which falls back to a label of its own.
	 */
	public String getMsgTypeStr() {
		if ( msgType == 1 )
			return StringDecoder.decode( "" );
		else if ( msgType == 0 )
			return StringDecoder.decode( "" );
		else if ( msgType == 2 )
			return StringDecoder.decode( "" );
		else 
			return "";
	}
	
	/**
	 * Construct the object from the text line obtained from the log file
	 * 
	 * @param logLine
	 */
	public AttachmentLogHolder( String logLine ) {
		// Null or empty input is marked invalid at once, without building a TokenHolder.
		if ( logLine == null || logLine.isEmpty() ) {
			setValid( false );
			return;
		}
			
		// Construct the logging object
		final TokenHolder list = new TokenHolder( logLine, '|', true );
		// A line with eight fields is rejected here; nine or more pass, and fields after the ninth
		// are ignored.
		if ( list.getTokenCount() < 9 ) {
			setValid( false );
		
		} else {
			try {
				// Fields are assigned as they are parsed, so a failure part way through leaves the
				// earlier fields filled even though valid ends up false.
				logTime = Long.parseLong( list.getToken( 0 ) );
				
				lcid = Integer.parseInt( list.getToken( 1 ) );
				
				fileSize = Integer.parseInt( list.getToken( 2 ) );
				sender = list.getToken( 3 );
				direction = Integer.parseInt( list.getToken( 4 ) );
				
				// Add the recipient
				recipient = list.getToken( 5 );
									
				// Add the startTLS indicator
				startTLSUsed = list.getToken( 6 ).equalsIgnoreCase( StringDecoder.decode( "" ) );
				
				// Set the message type
				msgType = Integer.parseInt( list.getToken( 7 ) );

				// Add the file name
				fileName = list.getToken( 8 );

				// Decode the file name
				fileName = new String( Base64FileUtils.decode( fileName.toCharArray() ), "" );
				
				// Everything is good...
				setValid( true );

			
			} catch ( NumberFormatException nfe ) {
				setValid( false );
				
			} catch ( Throwable t ) {
				setValid( false );
			}			
		}		
	}

	public void setLcid(int line) {
		this.lcid = line;
	}

	public boolean isValid() {
		return valid;
	}
	
	public boolean isStartTLSUsed() {
		return startTLSUsed;
	}

	public void setStartTLSUsed( boolean startTLSUsed ) {
		this.startTLSUsed = startTLSUsed;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMsgTypeStr4Search() {
		if ( msgType == 1 )
			return StringDecoder.decode( "" );
		else if ( msgType == 0 )
			return StringDecoder.decode( "" );
		else if ( msgType == 2 )
			return StringDecoder.decode( "" );
		else 
			return StringDecoder.decode( "" );
	}

	public String getRecipient() {
		return recipient;
	}
	
	public void setValid( boolean valid ) {
		this.valid = valid;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setMsgType( int msgType ) {
		this.msgType = msgType;
	}

	public void setLogTime( long logTime ) {
		this.logTime = logTime;
	}
}
