package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.Date;
import java.util.GregorianCalendar;

import unnamed.StringDecoder;

/**
 * This filter verifies that the email's date in the header is within acceptable range
 *
 */
public class DateVerificationFilter extends CustomFilter{

	/** {@inheritDoc}	 */
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	/** {@inheritDoc}	 */
	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	/** {@inheritDoc}	 */
	@Override
	public int parseMessage(EmailMessage mail, StringBuffer scoreSheet, SMProfile profile, MessageDetail detail) {
		MailParser parser = (MailParser) mail;
		
		/* Load the date header */
		Date date = parser.getSentDate();
		
		if (date == null){
			LoggingFW.log(10000, this,StringDecoder.decode(""));
			printScoreString(scoreSheet, weight, StringDecoder.decode(""));
			return weight;
		}
		
		/* Date can not be more than 3 months back or 3 months forward */
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(GregorianCalendar.MONTH, -3);	//Go back 3 months
		
		if (date.before(gc.getTime())) {
			LoggingFW.log(10000, this,gc.toString());
			printScoreString(scoreSheet, weight, StringDecoder.decode(""));
			return weight;
		}
		
		gc.add(GregorianCalendar.MONTH, 6);
		
		if (date.after(gc.getTime())) {
			LoggingFW.log(10000, this,gc.toString());
			printScoreString(scoreSheet, weight, StringDecoder.decode(""));
			return weight;
		}
		
		return 0;
	}

}
