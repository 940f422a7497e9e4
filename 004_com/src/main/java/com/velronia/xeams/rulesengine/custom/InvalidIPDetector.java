/*
 * Scores a message with weight whenever the parser reports it as nested and returns 0 otherwise;
 * the name and description methods only return decoded fixed strings.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

public class InvalidIPDetector extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage email, StringBuffer logBuffer, SMProfile profile, MessageDetail md) {

		MailParser thisEmail = (MailParser) email;

		// No other property of the message is consulted, and an argument that is not a MailParser
		// throws ClassCastException at the cast.
		if (thisEmail.isNestedMessage() == true) {
			printScoreString(logBuffer, weight, StringDecoder.decode(""));
			return weight;
		}

		return 0;
	} // end of parseMessage()

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}
}
