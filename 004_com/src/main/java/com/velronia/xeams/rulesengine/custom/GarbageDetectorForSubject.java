package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.WordScorer;
import com.velronia.xeams.util.BrandingSettings;

import unnamed.StringDecoder;

/**
 * Scores a message whose subject contains a suspicious word.
 */
public class GarbageDetectorForSubject extends CustomFilter {
	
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
		
		String subject = ((MailParser)email).getSubject();
		
		if (subject == null) {
			return 0;
		}
		
		int count = getGarbageCount(subject);
		if (count > 0) {
			printScoreString(scoreString, weight,  StringDecoder.decode(""));
			return weight;
		} else {
			return 0;
		}
	}
	
	protected int getGarbageCount(String text) {

		String tokens[] = text.split(StringDecoder.decode(""));

		// Every token is checked; each suspicious one adds to the count.
		int score = 0;
		String word = null;
		
		for (int i=0, n=tokens.length; i<n; i++) {
			word = tokens[i].trim();
			if (word.length() != 0) {
				// Now we check if this word is likely to be a spam word..
				if (WordScorer.getInstance().isSuspiciousWord(word)) {
					
					// We have a spam word. Count it.
					LoggingFW.log(10000, this, word + StringDecoder.decode(""));
					score++;
				}
			}
		}		
		return score;
	}	
}
