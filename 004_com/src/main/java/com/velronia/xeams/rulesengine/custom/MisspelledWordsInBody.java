package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.rulesengine.SpellChecker;

import java.util.HashSet;

import unnamed.StringDecoder;

/**
 * This class finds if a message has misspelled words in the body text
 *
 */
public class MisspelledWordsInBody extends CustomFilter {

	/**
	 * Returns the name of the filter.
	 * @return The name of the filter
	 */
	public String getFilterName() {
		return StringDecoder.decode("");
	}


	/**
	 * Returns the description of this filter.
	 * @return the desc of this filter
	 */
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	/**
	 * Parses this message. If it is spam, this method returns a value greater than zero. That value should be interpreted as the <b>score</b>
	 * that the current message should receive. If this filter determines that the message is likely spam, then this method
	 * also writes something to <code>sb</code>.
	 * <p><b>Note:</b> Don't interpret the value <code>0</code> as "the message is not spam." It just means that it didn't
	 * receive any points for this particular filter.
	 *
	 * @param message 		The <code>EmailMessage</code> object representing the email message being scored
	 * @param sb			The <code>StringBuffer</code> to which notes are to be appended if the message is determined to be spam
	 * @param smtpProfile 	The <code>SMProfile</code> object representing the current SMTP profile
	 * @param messageDetail The <code>MessageDetail</code> object representing the current SMTP transaction
	 * @return score of the message, a number greater than zero if message is spam
	 */
	public int parseMessage(EmailMessage message, StringBuffer sb, SMProfile smtpProfile, MessageDetail messageDetail) {
		MailParser mimeMsg = (MailParser)message;
		String body = mimeMsg.getTrimmedBody();
		if( body == null ) {
			return 0;
		}
		int misspelledCount = 0;

		// Let's first consider the first and the last blocks of 255 chars
		if( body.length() < 500 ) {
			misspelledCount = getMisspelledCount(body, true);
		} else {
			misspelledCount += getMisspelledCount(body.substring(0, 255), true);
			misspelledCount += getMisspelledCount(body.substring(body.length() - 255), true);
		}
		if( misspelledCount >= 3 ) {
			printScoreString( sb, weight, StringDecoder.decode("") );
			return weight;
		}
		return 0;
	}

	/**
	 * Counts the distinct misspelled words in the given text. The last word is skipped when
	 * expelLastWord is true, otherwise the first one is skipped.
	 * @param body body
	 * @param expelLastWord expelLastWord
	 * @return the number of misspelled words
	 */
	protected int getMisspelledCount( String body, boolean expelLastWord ) {
		String[] words = body.split(StringDecoder.decode(""));
		int misspelledCount = 0;

		// First, let's find out how many are misspelled
		HashSet<String> knownMisspelledSet = new HashSet<String>(31);
		int i1 = 0;
		int k1 = words.length;
		if( expelLastWord ) {
			k1--;
		} else {
			i1++;
		}
		for(int i = i1; i < k1; i++ ) {
			String w = words[i].trim();
			if( w.length() != 0 ) {
				if( knownMisspelledSet.contains(w) ) {
					continue;
				}
				
				if( SpellChecker.getInstance().isMisspelled( w ) ) {
					LoggingFW.log( 10000, this, w + StringDecoder.decode("") );
					misspelledCount++;
					knownMisspelledSet.add( w );
				}
			} 
		}
		return misspelledCount;
	}

}
