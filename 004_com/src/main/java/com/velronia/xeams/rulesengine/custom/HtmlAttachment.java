/*
 * Scores a message whose only attachment fails an HTML-body check. parseMessage first tests the
 * appended text with isHtmlBody. If that text is present and fails, it returns the filter's
 * weight. Otherwise it returns the weight only when the attachment's decoded text ends with one of
 * two suffixes and its raw body fails isHtmlBody. Every other path returns 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.MailPart;

import java.util.List;

import unnamed.StringDecoder;

public class HtmlAttachment extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage mail, StringBuffer log, SMProfile profile, MessageDetail detail) {
		
		List<MailPart> attachments = ((MailParser) mail).getAttachmentInfos();
		String s;
		
		// Only messages with exactly one attachment are scored; none, or two or more, give 0.
		if (attachments.size() == 0 || attachments.size() > 1){
			return 0;
		}
		
	// Without decoded text for the single attachment there is nothing to compare, so the result is
	// 0.
	if ( attachments.get(0).getDecodedText(false) == null){
		
			return 0;
	}		
		
	// The appended text is checked first; if it fails the body check, the message is flagged
	
if (  (s = (( (MailParser) mail).getAppendedText())) != null     &&       s.length() > 0   &&   attachments.size() < 3  ){
	final boolean isHtml = isHtmlBody( s.trim().toLowerCase());
	
	if (  ! isHtml ){
		printScoreString(log, this.weight, StringDecoder.decode(""));
		return this.weight;
	}

}

		// Lowercased so the suffix test below ignores case.
		s = attachments.get(0).getDecodedText(true).toLowerCase();
		
		if (   ! ( (  s.endsWith(  StringDecoder.decode("") ) || s.endsWith("" ))) ){
			return 0;
			
		}				
	
		// The raw bytes are checked here rather than the decoded text; a missing body scores 0.
		byte[] b =  attachments.get(0).getBody();
		if (  b == null ){
			return 0;
		}
		
		// Decoded with the platform default charset, then trimmed and lowercased like the appended
		// text.
		String inner = new String(b).trim().toLowerCase();
		
		if ( isHtmlBody( inner)){
			return 0;
		}
	
	printScoreString(log, this.weight, StringDecoder.decode(""));
	return this.weight;
		

	}
	
	/**
	 * Returns false as soon as the text fails one of four checks, and true when it passes them
	 * all.
	 */
	private boolean isHtmlBody( String text){
		
		// A start marker without an end marker, or a section shorter than the text
		// that follows it, fails the check
		int startIndex = text.indexOf( StringDecoder.decode(""));
		int endIndex = text.indexOf( StringDecoder.decode(""));
		
		
		if ( startIndex >= 0 && endIndex == -1){
			return false;
		}
		
		if ( startIndex >= 0){
			// Example: start 10 and end 30 give a section of 20. With a text length of 45 and no
			// later marker, remaining is 15, which is less than 20, so the method returns false.
			final int sectionSize = endIndex - startIndex;
			int nextIndex = text.indexOf( StringDecoder.decode(""));

			int remaining            = text.length() - endIndex;
			// A later marker found past index 0 moves the measuring point from the end marker to
			// that marker.
			if ( nextIndex > 0 ){
				remaining = text.length() - nextIndex;           
			}
			
		if (remaining <  sectionSize){
			return false;
		}
				
		}
		
		// One matching pattern is enough to fail here, while the next check fails only when both
		// of its patterns match.
		if (RegexUtil.containsPattern( text, StringDecoder.decode(""))){
			return false;
		}
		
		if (RegexUtil.containsPattern( text, StringDecoder.decode("")) && RegexUtil.containsPattern( text, StringDecoder.decode(""))){
			return false;
		}
		
return true;
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterDescription() {
	
		return StringDecoder.decode("");
	}

}
