/*
 * Scores a message whose trimmed body or subject holds too many characters above '~', meaning
 * anything outside printable ASCII, as counted by countForeignChars.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

public class ForeignCharacters extends CustomFilter {

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(com.velronia.xeams.plugin.EmailMessage message,
			StringBuffer twb, SMProfile smProfile, MessageDetail info) {
		MailParser pm = (MailParser) message;
		if (pm == null || pm.getTrimmedBody() == null) {
			return 0;
		}
		int bodyLength = pm.getTrimmedBody().length();
		int subjectLength = pm.getSubject() == null ? 0 : pm.getSubject().length();
		int foreignInBody = this.countForeignChars(pm.getTrimmedBody());
		int foreignInSubject = this.countForeignChars(pm.getSubject());
		
		// Integer division sets the limits: a 70-character body allows 10 such characters, so 11
		// score; a subject under 10 characters has a limit of 0, so one is enough. A null subject
		// counts as length 0 with 0 such characters and never triggers.
		if ( foreignInBody > bodyLength/7 || foreignInSubject > subjectLength/10) {
			printScoreString(twb, this.weight, StringDecoder.decode(""));
			return this.weight;
		}
		return 0;
	}

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	/**
	 * Counts the characters above '~' in the specified string
	 * @param TEXT The input String
	 * @return Number of foreign characters in the input
	 * 
	 */
	private int countForeignChars(String TEXT) {
		if (TEXT == null || TEXT.length() == 0)
			return 0;
		int foreignChars = 0;
		char[] chars = TEXT.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] > '~')
				foreignChars++;
		}
		return foreignChars;
	}
}
