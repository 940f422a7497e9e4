/*
 * Scores a message whose style-like attribute values set either of two properties to a flagged
 * value more than three times in all. parseMessage takes every value of one attribute, lowercases
 * it, and keeps only values containing a marker text. Each kept value is split into ';'
 * declarations and each declaration into ':' name and value. One counter per property is kept, and
 * their sum is compared with the threshold.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TokenHolder;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;

import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Counts HTML attribute values carrying certain style settings and
 * scores the message if there are more than three of them.
 */
public class HiddenHtmlBlocks extends CustomFilter {
	
	@Override
	public int parseMessage(EmailMessage email, StringBuffer scoreString, SMProfile profile, MessageDetail messagedetail) {
		
		int mixedContentCount = 0;
		int attribContentCount = 0;
		List<String> attributes = ((MailParser)email).getAttributeValues(StringDecoder.decode(""));		
		for (Iterator iterator=attributes.iterator(); iterator.hasNext();) {
			String token = (String)iterator.next();
			// Lowercasing makes the later name and value comparisons independent of the case used
			// in the HTML.
			token = token.toLowerCase();

			if (token.indexOf(StringDecoder.decode("")) >= 0) {
				
				// Parse this token to get the values
				TokenHolder cl = new TokenHolder(token, ';', true);
				String styleColor = null;
				String farEastColor = null;
				for (int i = 0; i < cl.getTokenCount(); i++) {
					// A later declaration with the same name overwrites an earlier one, so each
					// attribute value adds at most one to each counter.
					TokenHolder dl = new TokenHolder(cl.getToken(i), ':', true);
					if (dl.getToken(0).trim().equals(StringDecoder.decode(""))) {
						styleColor = dl.getToken(1).trim();
					}
					if (dl.getToken(0).trim().equals(StringDecoder.decode(""))) {
						farEastColor = dl.getToken(1).trim();
					}
				}
				
				if (styleColor != null && styleColor.startsWith("")) {
					mixedContentCount++;
				}
				
				if (farEastColor != null && farEastColor.startsWith("")) {
					attribContentCount++;
				}				
			}
		}
		
		// e.g. two attributes each setting both properties give 2+2=4, which scores; three such
		// settings in all give 0.
		if (mixedContentCount+attribContentCount > 3) {
			// The total count leads the score text, ahead of the reason.
			printScoreString(scoreString, weight, mixedContentCount+attribContentCount+StringDecoder.decode(""));
			return weight;
		}
		
		return 0;
	}
	
	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}
	
	@Override
	public String getFilterDescription() {
		return StringDecoder.decode("");
	}	
}
