/*
 * Custom filter that adds its weight when a message has encoded parts, unless the feature property
 * is off or a header holds a marker value.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import unnamed.StringDecoder;

public class Base64Filter extends CustomFilter {

	/** {@inheritDoc}	 */
	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	/** {@inheritDoc}	 */
	@Override
	public int parseMessage(EmailMessage email, StringBuffer scoreSheet, SMProfile profile, MessageDetail detail) {

		final String DISABLED = "false";
		
		// Off by default: only a property value other than exactly "false" enables it, and the
		// comparison is case-sensitive.
		if (System.getProperty("base64.filter.enabled", DISABLED).equals(DISABLED))
			return 0;


    	// Skip the message when the header contains the marker
    	MailParser mail = (MailParser) email;
    	String cat;
    	if ((cat = mail.getHeader(StringDecoder.decode(""),"")) != null && cat.toLowerCase().indexOf(StringDecoder.decode("")) >= 0) 
    		return 0;

		// The weight is added once no matter how many parts are encoded.
		if (mail.hasEncodedParts()){
			printScoreString(scoreSheet, weight, StringDecoder.decode(""));
			return weight;
		}
		return 0;
	}

	/** {@inheritDoc}	 */
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

}
