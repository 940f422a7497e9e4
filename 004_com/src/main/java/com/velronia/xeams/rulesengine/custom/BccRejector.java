/*
 * Custom filter that scores recipients which appear in the envelope but not in the message
 * headers, adding its weight for each such recipient found in the domain whitelist.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.DomainWhitelist;

import java.util.List;

import unnamed.StringDecoder;

public class BccRejector extends CustomFilter{

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}

	@Override
	public int parseMessage(EmailMessage email, StringBuffer scoreSheet, SMProfile profile, MessageDetail detail) {
		MailParser parser = (MailParser) email;

		String headers;
		// A null or blank list of such recipients scores 0.
		if ((headers = parser.getRecipientsNotInHeaders("")) != null && headers.trim().length() != 0){
			List <String> thirdParties = TGlob.csvToList(headers);
			int cnt = 0;
			StringBuffer sb = new StringBuffer();
			for (String current : thirdParties){
				if (DomainWhitelist.getInstance().contains(current)) {
					// The score grows per match: with weight 5 and two listed recipients the
					// filter returns 10, while the score sheet line shows the single weight 5.
					cnt += weight;
					if (sb.length() > 0) sb.append(StringDecoder.decode(""));
					sb.append(current);
				}
			}
			if (cnt > 0) printScoreString(scoreSheet, weight, StringDecoder.decode("") + sb.toString() + "");
			return cnt;
		}
		
		return 0;
	}
	
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}
}
