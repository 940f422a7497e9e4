package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.WordScorer;
import com.velronia.xeams.util.BrandingSettings;

import java.util.HashSet;

import unnamed.StringDecoder;

/**
 * Scores a message whose body contains more than three distinct suspicious words.
 */
public class GarbageDetectorForBody extends CustomFilter {

	@Override
	public String getFilterName() {
	
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterDescription() {

		StringBuffer sb = new StringBuffer();
	    sb.append(StringDecoder.decode(""));		
        sb.append(BrandingSettings.getInstance().getProductName());
		sb.append(StringDecoder.decode(""));
		sb.append(StringDecoder.decode(""));
		
		return sb.toString();
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer scoreString,
			SMProfile profile, MessageDetail messagedetail) {
		
		String body = ((MailParser)email).getTrimmedBody();
		
		if (body == null) {
			return 0;
		}
		
		// Bodies of 500 characters or more are only checked at their first and last 255 characters.
		// Garbage is usually at the beginning or at the end.
		
		int count = 0;

		if (body.length() < 500) {
			count = getGarbageCount(body, true);
		} else {
			count = getGarbageCount(body.substring(0, 255), true) + getGarbageCount(body.substring(body.length() - 255), true);
		}
		
		if (count > 3 ) {
			printScoreString(scoreString, weight,  StringDecoder.decode(""));
			return weight;
		} else {
			return 0;
		}
	}	
	
	protected int getGarbageCount(String text, boolean checkLastWordToo) {

		String tokens[] = text.split(StringDecoder.decode(""));

		// Each suspicious word is counted only once.
		HashSet<String> tokenSet = new HashSet<String>(31);
		int score = 0;
		String word = null;
		
		// When checkLastWordToo is set the last token is skipped, otherwise the first one.
		for (int i=(checkLastWordToo?0:1), n=(checkLastWordToo?tokens.length - 1:tokens.length); i<n; i++) {
			word = tokens[i].trim();
			if ((word.length() != 0) && (!tokenSet.contains(word)) ) {
				// Now we check if this word is likely to be a spam word..
				if (WordScorer.getInstance().isSuspiciousWord(word)) {
					
					// We have a spam word. Count it and remember the word.
					LoggingFW.log(10000, this, word + StringDecoder.decode(""));
					score++;
					tokenSet.add(word);
				}
			}
		}		
		return score;
	}	
}
