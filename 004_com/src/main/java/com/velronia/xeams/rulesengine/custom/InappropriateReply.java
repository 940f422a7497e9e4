/*
 * Scores unauthenticated messages that are not in direction 1 or 3. Such a message is scored when
 * its subject begins with one of two decoded prefixes but the first value of a decoded header name
 * is missing or empty. A match gets the filter's weight and a log line. Every other message,
 * including one with a null or empty subject, gets 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

public class InappropriateReply extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage mail, StringBuffer log, SMProfile profile, MessageDetail detail) {

		MailParser parser = (MailParser) mail;        
		
		if (   detail.isSenderIsAuthenticated() ||  detail.getMessageDirection() == 1 || detail.getMessageDirection() == 3){
			// Only unauthenticated messages in other directions than 1 and 3 are checked
			return 0;
		}
		
		String subject = parser.getSubject();
		
		if ( subject == null || subject.isEmpty()){
			return 0;
		}

		// Lowercasing and trimming first mean the prefixes are compared against this normalized
		// form, so case and leading spaces do not matter.
		subject = subject.toLowerCase().trim();
		
		if (    subject.startsWith( StringDecoder.decode(""))  || subject.startsWith( StringDecoder.decode("")) ){
			
			// Only the first header with this name is read; a present, non-empty value leaves the
			// score at 0.
			String headerValue = parser.getFirstHeader( "");
			
			if ( headerValue == null || headerValue.isEmpty() ){
				printScoreString(log, this.weight, StringDecoder.decode(""));
				return this.weight;
			}
					
			
		}
		
		
		return 0;
	}

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	
	
	
	
}
