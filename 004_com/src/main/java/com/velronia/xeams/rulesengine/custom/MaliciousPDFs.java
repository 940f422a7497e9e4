/*
 * Scans the attachments whose lowercased name ends in a decoded suffix. It scores the message on
 * the first such attachment that has a keyword on a line found by scanLinesForKeywords or that
 * contains one of five byte markers. Each body is lowercased once and shared by both checks, with
 * the keyword scan run first. The keywords list is filled in the constructor and only read
 * afterwards.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.MailPart;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Scans the first lines of PDF attachments for suspicious keywords and markers.
 */
public class MaliciousPDFs extends CustomFilter {
	
	/**
	 * Holds the 11 keywords added by the constructor, each matched as a substring of a lowercased
	 * line.
	 */
	private  List<String> keywords = new ArrayList<String>();

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}
	
	private boolean containsMaliciousMarker( byte[] attachmentBody){
		
		// The marker check is switched off when the property, read with a decoded default, equals
		// an empty string.
		if ( System.getProperty("", StringDecoder.decode("")).equals("")) return false;
		
		String[] maliciousMarkers = {
				StringDecoder.decode(""), 
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				StringDecoder.decode(""), 
				StringDecoder.decode("")
			};
		
		for( String marker : maliciousMarkers) {
			// A match has to start after byte 0, since a result of 0 is not counted.
			if ( TGlob.indexOf( attachmentBody, marker.getBytes()) > 0) return true;
		}
		
		return false;
	}
	

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	private boolean scanLinesForKeywords( byte[] whole) {
		
		try {
			int index = 0; // position where the next byte[] is to be searched
	
			// Each pass looks for keyword1 from index and tries keyword2 only if keyword1 is
			// absent from there on. It then reads the line that starts at the match and moves
			// index past it. After 20 lines without a keyword the scan gives up.
			for ( int a = 0; a < 20; ++a){ // checks at most 20 matching lines
				byte[] keyword1 = StringDecoder.decode("").getBytes();
				byte[] keyword2 = StringDecoder.decode("").getBytes();
				
				int matchIndex = TGlob.indexOf( whole , keyword1, index);
				if ( matchIndex == -1) matchIndex = TGlob.indexOf( whole , keyword2, index); 
				if ( matchIndex == -1) return false;
				
				// Read the line that contains the match
				String line = readLineAt( matchIndex, whole );
				if (line == null) return false;
				String lowerCaseLine = line.toLowerCase();
				
				// Check if any of our keywords are available
				for( String keyword : keywords) {
					if ( lowerCaseLine.indexOf( keyword) >= 0) return true;
				}
				
				// Moving index by the line length keeps the next search from finding the same
				// match again. For example, a match at 100 with a 12-character line resumes the
				// search at 112.
				index = matchIndex + lowerCaseLine.length();
			} 
			return false; // none of the scanned lines contained a keyword
			
		} catch (Exception e) {
			// Any exception is logged at level 40000 and treated as no match.
			LoggingFW.log( 40000, this, new StringBuilder(StringDecoder.decode("")).append( e.getMessage()).toString());
		}
		return false;
	}

	public MaliciousPDFs(){
		
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
		this.keywords.add(StringDecoder.decode(""));
	}
	
	private String readLineAt(int startIndex, byte[] whole ) {
		
		byte[] newline = new byte[] { '\n'};
		byte[] carriageReturn = new byte[] { '\r'};
		
		// Search for line feed or carriage return
		int lineEndIndex = TGlob.indexOf( whole, newline, startIndex);
		int crIndex = TGlob.indexOf( whole, carriageReturn, startIndex);
		// The line ends at the nearer of line feed and carriage return, so with LF at 30 and CR at
		// 25 it ends at 25. A CR only replaces an LF that was found, so when no LF follows
		// startIndex the result is null.
		if (( crIndex != -1) && ( crIndex < lineEndIndex) ) lineEndIndex = crIndex;
		if ( lineEndIndex == -1) return null;
		
		return new String( whole, startIndex, lineEndIndex - startIndex);
	}
	
	
	@Override
	public int parseMessage(EmailMessage email, StringBuffer logBuffer, SMProfile profile, MessageDetail md) {
		
		MailParser emailObj = (MailParser) email;
		List<MailPart> attachmentParts = emailObj.getAttachmentInfos();
		
		// Oversized messages, messages with no attachments and messages with more than four
		// attachments are skipped.
		if(!emailObj.isWithinSizeLimit()) return 0;
		if(attachmentParts == null || attachmentParts.size() == 0) return 0;
		if( attachmentParts.size()> 4) return 0;

		MailPart mailPart;
		for ( int indexPart = 0; indexPart < attachmentParts.size(); ++indexPart) {
			mailPart = attachmentParts.get(indexPart);
			String name = mailPart.getDecodedText(true).toLowerCase();
			if ( name.endsWith(StringDecoder.decode(""))) {
				byte[] theirBody = TGlob.getBytesInLowerCase( mailPart.getBody());
				if ( this.scanLinesForKeywords(theirBody)) {
					printScoreString(logBuffer, weight, StringDecoder.decode(""));
					return weight;
				}
				if (containsMaliciousMarker( theirBody)){
					printScoreString(logBuffer, weight, StringDecoder.decode(""));
					return weight;
				}
			}
		}
		
		return 0;
	}
}
