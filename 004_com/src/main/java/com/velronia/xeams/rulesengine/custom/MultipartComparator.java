package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.net.mail.MessagePart;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.HashSet;

import unnamed.StringDecoder;

// ----------------------------------------------------------------------------
/**
 * For the same message, when attachments of same kind such as text/plain & text/html differ a lot, then the
 * email can be spam.
 *
 */
public class MultipartComparator extends CustomFilter {
	public static final int MIN_WORD_LENGTH = 3;
	public static final int MATCH_PERCENTAGE = 85;
	public static final int MAX_WORDS_TO_CHECK = 100;

	private HashSet<String> ignoredWords = new HashSet<String>( 51 );
	
	/**
	 * determines if the text/plain and text/html parts are similar
	 */
	private boolean isContentSimilar( String textPlain, String textHtml ) {
		if( textPlain == null || textHtml == null ) {
			return true;
		}
		
		int wordsChecked = 0;
		int wordsFound = 0;
		String[] array = textPlain.split( StringDecoder.decode("") );
		for( int i = 0; i < array.length; i++ ) {
			
			if( array[i].length() <= MIN_WORD_LENGTH ) {
				// Words of 3 characters or fewer are not used for comparison
				continue;
			}
			
			if( ignoredWords.contains( array[i].toLowerCase() ) ) {
				// Ignore these common words
				continue;
			}
			
			// Ignore words containing either of the excluded substrings
			if( array[i].indexOf(StringDecoder.decode("")) != -1 || array[i].indexOf(StringDecoder.decode("")) != -1 ) {
				continue;
			}
			
			wordsChecked++;
			if( textHtml.indexOf( array[i] ) >= 0 ) {
				wordsFound++;
			}
			
			if( wordsChecked >= MAX_WORDS_TO_CHECK ) {
				break;
			}
		}

		if( wordsChecked == 0 ) {
			return true;
		}

		if( ( wordsFound * 100 / wordsChecked ) > MATCH_PERCENTAGE ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the name of the filter.
	 * @return The name of the filter
	 */
	public String getFilterName() {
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
	 * @param sb			The <code>StringBuffer</code> to which notes are to be added if the message is determined to be spam
	 * @param smtpProfile 	The <code>SMProfile</code> object representing the current SMTP profile
	 * @param messageDetail The <code>MessageDetail</code> object representing the current SMTP transaction
	 * @return score of the message, a number greater than zero if message is spam
	 */
	public int parseMessage(EmailMessage message, StringBuffer sb, SMProfile smtpProfile, MessageDetail messageDetail) {
		MailParser mm = (MailParser)message;
		
		if( mm.getAttachmentList().size() == 0 ) {
			// No point in checking
			return 0;
		}

		String textPlain = null;
		String textHtml = null;
		for( int i = 0; i < mm.getAttachmentList().size(); i++ ) {
			MessagePart mf = (MessagePart) mm.getAttachmentList().get(i);
			
			if (mf.getContentType() != null && mf.getContentType().toLowerCase().startsWith("text/plain")) {
				textPlain = mf.getBody();
			}
			if (mf.getContentType() != null && mf.getContentType().toLowerCase().startsWith("text/html")) {
				textHtml = mf.getBody();
			}

			if( textPlain != null && textHtml != null ) {
				break;
			}
		}
		
		if( ! isContentSimilar( textPlain, textHtml ) ) {
			printScoreString( sb, weight, StringDecoder.decode("") );
			return weight;
		}
		
		return 0;
	}


	/**
	 * Returns the description of this filter.
	 * @return the desc of this filter
	 */
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}


	/**
	 * Fills the set of ignored words.
	 */
	public MultipartComparator() {
		initIgnoredWords();
	}
	
	private void initIgnoredWords() {
		ignoredWords.add( StringDecoder.decode("") );
		ignoredWords.add( "quoted-printable" );
	}
}
