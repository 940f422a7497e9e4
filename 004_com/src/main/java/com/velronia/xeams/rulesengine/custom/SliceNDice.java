/*
 * Holds a word counter that walks tag-stripped message text and sorts the text between tags into
 * long and short words, keeping the short ones. parseMessage returns 0 without reading the
 * message.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Counts the short and long words of the message text; it does not score messages.
 */
public class SliceNDice extends CustomFilter {

	private static final int MIN_WORD_LENGTH = 4;
	
	/**
	 * Inner class that collects the results of one parseSlices pass: the counts and the short
	 * words in lowercase.
	 */
	class SliceData {
		List<String> words;
		int longWordCount;
		int shortWordCount;
		
		SliceData() {
			longWordCount = 0;
			shortWordCount = 0;
			words = new ArrayList<String>(300);
		}
	}
	
	/**
	 * Text passes through MailParser.stripTags first. Characters outside tags are buffered; at
	 * each '<' while in word state, the buffer is classified by trimmed length. Length 4 or more
	 * counts as long and is not stored; length 1–3 counts as short and is stored lowercased but
	 * untrimmed. The method returns the short count.
	 */
	private int parseSlices(String body, SliceData data) {
		int SCAN = 0;
		int LOOK_FOR_DELIM = 1;
		int IN_WORD_SPACE = 2;
		int WORD_CHAR = 4;
		int HTML_TAG = 5;

		int state = WORD_CHAR;

		char buff[] = MailParser.stripTags(body).toCharArray();
		StringBuffer sb = new StringBuffer(200);

		for (int i = 0; i < buff.length; i++) {
			switch (buff[i]) {
				case '<':
					boolean isWord = true;
					
					// A tag starts: finish the current word
					if (isWord) {
						if (state == WORD_CHAR) {
							// For example, a buffer of " cat" trims to 3 characters, so it is
							// short and " cat" is stored; "house" trims to 5 characters and counts
							// as long.
							if (sb.toString().trim().length() >= MIN_WORD_LENGTH) {
								data.longWordCount++;
							}
							else {
								if (sb.toString().trim().length() > 0) {
									data.shortWordCount++;
									data.words.add(sb.toString().toLowerCase());
								}
							}
							sb.setLength(0);
						}				
					}

					state = HTML_TAG;
					break;
	
				case '>':
					// A tag ends
					if (state == HTML_TAG) {
						// Tag content collected since '<' is discarded, so word text restarts
						// after each '>'.
						sb.setLength(0);
					}
	
					state = WORD_CHAR;
					break;
	
				default:
					if (state != HTML_TAG) {
						sb.append(buff[i]);
					}
					
					break;
			}
		}
		
		return data.shortWordCount;
	}
	
	private String buildSliceText(SliceData data) {
		StringBuffer sb = new StringBuffer(4096);
		
		// Nothing is appended for the collected words
		for (int i = 0; i < data.words.size(); i++) {
		}
		
		return sb.toString();
	}
	
    @Override
    public int parseMessage(EmailMessage msg, StringBuffer out, SMProfile profile, MessageDetail mDetail) {
		return 0;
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
