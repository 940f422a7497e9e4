package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

/**
 * Checks a message whose envelope sender belongs to the checked domain:
 * it lowers the score if two headers are present and non-blank,
 * and raises it otherwise.
 */
public class HotmailVerification extends CustomFilter {

	@Override
	public String getFilterDescription() {

		return StringDecoder.decode("");
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer scoreString, SMProfile profile,
			MessageDetail messagedetail) {

		// Always true, so the filter is currently disabled
		if (System.currentTimeMillis() > 0) {
			return 0;
		}
		
		MailParser mailParser = (MailParser)email;
		
		String userAgent = mailParser.getHeader(StringDecoder.decode(""), " ");
		String xMailer = mailParser.getHeader(StringDecoder.decode(""), " ");
		
		String senderMail = mailParser.getSmtpMailFrom();
		
		if (senderMail == null) {
			return 0;
		}
		
		// If the sender's e-mail is not from the checked domain, we just return.
		if (senderMail.toLowerCase().indexOf(StringDecoder.decode("")) == -1) {
			return 0;
		}		
		
		// Both headers must be present and non-blank
		if (userAgent != null && xMailer != null && xMailer.trim().length() !=0 && userAgent.trim().length() != 0) {
			printScoreString(scoreString, weight * -1, StringDecoder.decode(""));
			return weight*-1;
		} else {
			printScoreString(scoreString, weight, StringDecoder.decode(""));
			return weight;
		}		
	}	
}
