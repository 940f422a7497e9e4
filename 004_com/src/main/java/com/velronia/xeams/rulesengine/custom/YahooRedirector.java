/*
 * Scores a message when one of the links found by the parser matches a redirect pattern, unless
 * the main body contains either of two marker strings. parseMessage casts the message to
 * MailParser, reads its main body and its list of matches, and passes each match to
 * isYahooRedirect in list order.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.List;

import unnamed.StringDecoder;

public class YahooRedirector extends CustomFilter {
	
	public String getFilterName(){
		return StringDecoder.decode("");
	}
	
	public String getFilterDescription(){
		return StringDecoder.decode("");
	}
	
	/**
	 * Check if it is a Yahoo! redirect
	 * @param link			Link to check for
	 * @return				True if the link is a Yahoo! redirect, false otherwise
	 */
	public boolean isYahooRedirect(String link){
		if ( link == null) {
			return false;
		}
		// Lower-casing first makes the pattern and marker checks case-insensitive.
		link = link.toLowerCase();
		
		String firstMatch = RegexUtil.findFirstText(link,StringDecoder.decode(""));
		if ( firstMatch != null && firstMatch.length() != 0 ){
			int idx = firstMatch.indexOf(StringDecoder.decode(""));
			// The match counts only when the marker does not occur again from five characters past
			// its first position; if idx is -1, the search starts at index 4.
			if ( firstMatch.indexOf(StringDecoder.decode(""),(idx+5)) < 0 ){
				return true;
			}
		}
		return false;
	}
	
	public int parseMessage(EmailMessage emailMessage, StringBuffer message, SMProfile pr, MessageDetail md) {

		String body = ((MailParser)emailMessage).getMainBody();
		if ( body == null) {
			return 0;
		}
		// Using > 0 means a marker at position 0 does not stop the scan.
		if ( body.indexOf(StringDecoder.decode("")) > 0 || body.indexOf(StringDecoder.decode("")) > 0 ) {
			return 0;
		}
		
		List list = ((MailParser)emailMessage).getAllMatches();
		for (int i=0; i<list.size(); i++) {
			String m = (String)list.get(i);
			if ( m != null && isYahooRedirect(m) ){
				// Only the first matching link is reported and scored; later links are not
				// checked.
				printScoreString(message, weight, StringDecoder.decode("") + TGlob.fixHtmlString(m + StringDecoder.decode("")));
				return weight;
			}
		}
		return 0;
	}

}
