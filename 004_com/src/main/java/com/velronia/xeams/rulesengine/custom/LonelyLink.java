/*
 * Scores short plain-text messages whose trimmed main body fully matches a decoded regular
 * expression.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

public class LonelyLink extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer logBuffer, SMProfile profile, MessageDetail md) {

		MailParser emailObj = (MailParser) email;
		
		// Don't bother if it is a HTML message
		if ( emailObj.isBodyInHtml()) return 0;
		
		// HTML bodies, missing bodies and bodies over 1000 characters are skipped. The length is
		// checked before trimming, so a body of exactly 1000 characters that includes padding
		// still qualifies.
		if (( emailObj.getMainBody() == null ) || (emailObj.getMainBody().length() > 1000)){
			return 0;
		}
		String mainBody = emailObj.getMainBody().trim();

		// String.matches needs the whole trimmed body to fit the pattern, not just a part of it.
		if (mainBody.matches(StringDecoder.decode(""))) {
			printScoreString(logBuffer, weight, StringDecoder.decode(""));
			return weight;
		}
		
		return 0;
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

}
