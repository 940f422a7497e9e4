/*
 * Scores a message when the second TokenHolder field of the address in a decoded header disagrees
 * with that of the From address. When a system property matches a set value, it also compares
 * against the SMTP MAIL FROM address. It returns weight on the first mismatch, after logging both
 * addresses through printScoreString, and 0 otherwise.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

public class InconsistentReplyTo extends CustomFilter{

	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer logBuffer, SMProfile profile, MessageDetail md) {

		String replyToDomain, fromDomain;
		String replyToAddress, fromAddress, mailFromAddress;

		MailParser emailObj = (MailParser) email;

		// Read the header value; nothing to do without it
		String replyToAddr = emailObj.getFirstHeader(StringDecoder.decode(""));
		if ( ( replyToAddr == null) || replyToAddr.isEmpty()) return 0;
		
		fromAddress = emailObj.getFromEmail();
		mailFromAddress = emailObj.getSmtpMailFrom();

		// The raw header value is cut down to its address and normalized, and a null or empty
		// result ends the check with 0, so a header with no usable address never scores.
		if (((replyToAddress = EmailAddressUtil.normalizeAddress(EmailAddressUtil.extractAddress(replyToAddr))) == null) || replyToAddress.isEmpty()) return 0;
		replyToDomain = new TokenHolder(replyToAddress, "").getField(2);

		// If From field is available, check that first.
		if ((fromAddress != null) && !fromAddress.isEmpty() ) {
			String normalizedFrom = EmailAddressUtil.normalizeAddress(fromAddress);
			fromDomain = new TokenHolder(normalizedFrom, "").getField(2);
			// The comparison ignores case, so field values a.com and A.COM count as equal. A
			// matching From does not end the check; control falls through to the MAIL FROM test.
			if (!fromDomain.equalsIgnoreCase(replyToDomain)) {
				printScoreString(logBuffer, weight, new StringBuilder(StringDecoder.decode("")).append(replyToAddr).append(StringDecoder.decode("")).append(fromAddress).append("").toString());
				return weight;
			}
		}
		
		// Check for smtp mail from
		if ( System.getProperty("", "").equals(StringDecoder.decode(""))) {

			// This is reached only when the property test passes, and a null or empty MAIL FROM
			// leaves the result at 0.
			if ((mailFromAddress != null) && !mailFromAddress.isEmpty()) {
				String normalizedMailFrom = EmailAddressUtil.normalizeAddress(mailFromAddress);
				fromDomain = new TokenHolder(normalizedMailFrom, "").getField(2);
				if (!fromDomain.equalsIgnoreCase(replyToDomain)) {
					printScoreString(logBuffer, weight, new StringBuilder(StringDecoder.decode("")).append(replyToAddr).append(StringDecoder.decode("")).append(mailFromAddress).append("").toString());
					return weight;
				}
			}
		}
		return 0; 
	}

}
