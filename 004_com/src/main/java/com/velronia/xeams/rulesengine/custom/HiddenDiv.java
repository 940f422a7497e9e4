/*
 * Scores an HTML message once, at the first hit among three checks: any tag segment containing a
 * pattern, then two element matches. Plain-text bodies always get 0. Each check returns the filter
 * weight on its own, so the score never exceeds one weight.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.regex.RegexUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.Iterator;

import unnamed.StringDecoder;

/**
 * Looks for suspicious tags often used in malicious attempts
 * to subvert original content or display of an HTML page
 */
public class HiddenDiv extends CustomFilter {

	@Override
	public String getFilterName() {
	
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer scoreString, SMProfile profile,
					MessageDetail messagedetail) {
		
		MailParser mailParser = (MailParser)email;
		// Only HTML bodies have tag segments and elements worth checking.
		if (!mailParser.isBodyInHtml()) {
			return 0;
		}
		
		// Check every tag against the pattern
		String regex = StringDecoder.decode("");
		// Tags are checked in order and the loop returns at the first match, so several matching
		// tags still add one weight.
		for (Iterator iterator = mailParser.getTagSegments().iterator(); iterator.hasNext();) {
			String tag = (String)iterator.next();
			if ( RegexUtil.containsPattern(tag, regex) ) {				
				printScoreString(scoreString, weight, StringDecoder.decode(""));
				return weight;
			}
		}

		// Element checks run only when no tag matched the pattern.
		if (mailParser.hasElementMatching(StringDecoder.decode(""))) {
			printScoreString(scoreString, weight, StringDecoder.decode(""));
			return weight;
		}
		
		if (mailParser.hasElementMatching(StringDecoder.decode(""))) {
			printScoreString(scoreString, weight, StringDecoder.decode(""));
			return weight;
		}
		
		return 0;
	}	
	
}
