package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.commons.util.net.HostEntry;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.MailParser;
import com.velronia.xeams.util.BrandingSettings;

import java.util.List;

public class ReverseLookup extends CustomFilter {
		
	@Override
	public int parseMessage(final EmailMessage message, final StringBuffer details, final SMProfile smProfile, final MessageDetail messageDetail) {

		
		final MailParser mp = (MailParser)message;
		final String sendersIP = mp.getSendersIP();
		final String senderDomain = mp.extractDomain();
		
		if(sendersIP == null || sendersIP.length() == 0 || senderDomain == null || 
				senderDomain.length() == 0 ) return 0;	
		
		// Look up the claimed domain and see if the sender's IP belongs there. 
		return checkReverseLookup(senderDomain, mp, details);
	}
	
	/**
	 * This does not check for exact match, only the class C network.  
	 */
	private int checkReverseLookup(final String senderDomain, final MailParser mp, final StringBuffer details) {
		// Look up the records of the domain 
		final List reverseList = DnsResolver.fetchRecords("", senderDomain);

		// See if we didn't get any records
		if(reverseList == null || reverseList.size() == 0) return 0;

		// Check for the match 
		for(int i=0; i<reverseList.size(); i++) {
			final String reversedIP = TGlob.extractClassCAddress(((HostEntry)reverseList.get(i)).toString());

			if(reversedIP == null || reversedIP.length() == 0) continue;

			// See if it matches with the sender's IP
			if(reversedIP.equals(TGlob.extractClassCAddress(mp.getSendersIP()))) {
				printScoreString(details, weight, unnamed.StringDecoder.decode(""));
				return weight;
			}
		}

		return 0;
	}
	
	@Override
	public String getFilterDescription() {
		return unnamed.StringDecoder.decode("") + BrandingSettings.getInstance().getProductName() + unnamed.StringDecoder.decode("") + unnamed.StringDecoder.decode("");	
	}
	
	@Override
	public String getFilterName() {
		return unnamed.StringDecoder.decode("");
	}
}
