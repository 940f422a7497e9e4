/*
 * Scores a message by its sender IP's hit count in the shared SenderHitTracker singleton. Messages
 * without a sender IP, or from sources 4 and 9, are skipped. Otherwise the filter returns its
 * weight once the count reaches the tracker's threshold, logging the count and the IP. A count
 * below the threshold returns 0.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.SenderHitTracker;

import unnamed.StringDecoder;

public class IPReputationFilter extends CustomFilter {

	
	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}


	@Override
	public int parseMessage(EmailMessage mail, StringBuffer log, SMProfile profile, MessageDetail detail) {
	

		if ( mail.getSendersIP() == null || mail.getSendersIP().isEmpty()){
			return 0;
		}
		
		// Messages from sources 4 and 9 are not checked
		if (  detail.getMessageSource() == 4 || detail.getMessageSource() == 9) {
			return 0;
		}
		
		final int totalHits = SenderHitTracker.getInstance().getHitCount( mail.getSendersIP());
		
		// The comparison is inclusive: with a threshold of 5, a sender with exactly 5 hits is
		// scored.
		if ( totalHits >= SenderHitTracker.getInstance().getThreshold()){		
		
		// A system property, read with a decoded default, chooses between two log formats. Both
		// carry the count and the IP, and the returned score is the same either way.
		if ( System.getProperty( "", StringDecoder.decode("")).equals( StringDecoder.decode(""))){
		printScoreString(log, this.weight, StringDecoder.decode("") + totalHits + 
				StringDecoder.decode("")
				 +  mail.getSendersIP() + StringDecoder.decode(""));
		}else {
			
			printScoreString(log, this.weight, StringDecoder.decode("") + totalHits + 
					StringDecoder.decode("")
					 + mail.getSendersIP());
			
		}
		return this.weight;
		}

		return 0;
	}


	@Override
	public String getFilterDescription() {

		// The description is built live from the tracker's window in days and its threshold.
		return StringDecoder.decode("") + SenderHitTracker.getInstance().getWindowDays() +
				StringDecoder.decode("")
				+ SenderHitTracker.getInstance().getThreshold() + StringDecoder.decode("");
	}

}
