/*
 * Scores a message as malformed when the parser reports it is not well-formed, the sender address
 * fails validation, the Date value is empty, the Message-ID lookup returns null, or the From,
 * Subject or Date value contains a marker value. A message that passes every check gets 0.
 * Otherwise one detail fragment is joined per failed check, and the filter's weight is written to
 * the output buffer and returned.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

/**
 * Check if the from, date, message-id and subject headers are sane
 * 
 *
 */
public class Rfc822Verifier extends CustomFilter {
	
	@Override
    public String getFilterName() {
        return StringDecoder.decode("");
    }

    @Override
    public String getFilterDescription() {
        return StringDecoder.decode("");
    }
    
	@Override
	public int parseMessage(EmailMessage msg, StringBuffer out, SMProfile profile, MessageDetail mDetail) {
		MailParser mp = (MailParser) msg;
		
		boolean isFromOK = true;
		boolean isDateOK = true;
		boolean isFromInvalid = false;
		boolean isDateMissing = false;
		boolean isSubjectFake = false;
		boolean isMessageIdMissing = false;
		String from = mp.getFromEmail();
		// The short-circuit order matters: isValidAddress runs only on a non-null, non-empty
		// address.
		if (from == null || from.isEmpty() || EmailAddressUtil.isValidAddress(from) == false) {
			isFromOK = false;
		}
		
		// The same value serves as the default and as the marker for the From, Subject and Date checks
		String headerCheck = StringDecoder.decode("");
		// Each marker flag is true only when the lookup returns non-null and that value contains
		// headerCheck. The lookup runs a second time for the contains test.
		isFromInvalid = mp.getHeader("From", headerCheck) != null && mp.getHeader("From", headerCheck).contains(headerCheck);
		
		isSubjectFake = mp.getHeader("Subject", headerCheck) != null && mp.getHeader("Subject", headerCheck).contains(headerCheck);
		
		isDateMissing = mp.getHeader("Date", headerCheck) != null && mp.getHeader("Date", headerCheck).contains(headerCheck);
		
		// The Date header counts as present only when its value is non-null and has at least one
		// character.
		isDateOK = mp.getHeader("Date", "") != null && mp.getHeader("Date", "").length() > 0;
		
		String messageId = StringDecoder.decode("");
		// A non-null Message-ID value, even a short one, counts as present.
		isMessageIdMissing = mp.getHeader("Message-ID", messageId) == null; 

		// All seven conditions must hold for a score of 0, so any single failure is enough to
		// score.
		if (mp.isWellFormed() && isFromOK && isDateOK && !isMessageIdMissing && !isSubjectFake && !isDateMissing && !isFromInvalid) {
			// no additional processing needed
			return 0;
		} else {
			// Fragments are appended in a fixed order. A message with an invalid From and a null
			// Message-ID gets the From fragment first, then the Message-ID fragment.
			String details = StringDecoder.decode("");
			if (!isFromOK) {
				details += StringDecoder.decode("");
			}
			if (!isDateOK) {
				details += StringDecoder.decode("");
			}
			if (isFromInvalid) {
				details += StringDecoder.decode("");
			}
			if (isDateMissing) {
				details += StringDecoder.decode("");
			}
			if (isSubjectFake) {
				details += StringDecoder.decode("");
			}
			if (isMessageIdMissing) {
				details += StringDecoder.decode("");
			}

			// The same weight is printed with the details and returned, whether one check or all
			// of them failed.
			printScoreString(out, weight, details);
			return weight;
		}
	}
}
