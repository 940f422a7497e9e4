/*
 * Scores a message when the parser's relayServerIP() collection is empty and returns 0 otherwise,
 * and it reports itself deprecated through isDeprecated().
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

/**
 * This filter is deprecated.
 */
public class LocalUserFilter extends CustomFilter {

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public boolean isDeprecated() {
		return true;
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer logBuffer, SMProfile profile, MessageDetail md) {
		// size() < 1 means the collection is empty; one relay entry or more yields 0. The cast
		// needs a MailParser instance.
		if (((MailParser) email).relayServerIP().size() < 1) {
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
