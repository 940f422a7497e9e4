package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.DnsResolver;
import com.velronia.xeams.gateway.GatewayIpList;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;

/**
 * Scores messages whose sender's IP has no usable reverse lookup.
 */

public class ReverseIPLookup extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage message, StringBuffer details, SMProfile smProfile, MessageDetail messageDetail) {

		final String sendersIP = message.getSendersIP();
		if(sendersIP == null || sendersIP.length() ==0) return 0;	

		// Ignore messages from these sources and those coming in from the gateway. 
		if(messageDetail.getMessageSource() == 4 || messageDetail.getMessageSource() == 9) 
			return 0;

		try { 
			if(GatewayIpList.getInstance().containsAddress(sendersIP)) return 0;
		} catch(InvalidInputException e) {
			return 0;			
		}

		// Ignore these message directions  
		if(messageDetail.getMessageDirection() == 1 || messageDetail.getMessageDirection() == 3)
			return 0;

		// Exclude if the message is from the intranet 
		boolean isLocalhost = TGlob.isIntranetIP(sendersIP);
		if(isLocalhost) return 0;

		// Exclude if the sender is authenticated 
		if(messageDetail.isSenderIsAuthenticated()) return 0;

		// Skip if sender is allowed to relay 
		if(messageDetail.isSenderAllowedToRelay()) return 0;

		// Get the reverse lookup IP 
		String revLkup = DnsResolver.lookupPtrRecords(sendersIP);
		if(revLkup ==null || revLkup.length() ==0 || revLkup.trim().equals(sendersIP.trim())) {

			// Perform reverse lookup again
			revLkup = DnsResolver.lookupPtrRecords(sendersIP);
			if(revLkup ==null || revLkup.length() ==0 || revLkup.trim().equals(sendersIP.trim())) {

				printScoreString(details, weight, unnamed.StringDecoder.decode("") + sendersIP + unnamed.StringDecoder.decode(""));
				return weight;
			}
		}
		return 0;

	}

	@Override
	public String getFilterName() {
		return unnamed.StringDecoder.decode("");
	}

	@Override
	public String getFilterDescription() {
		return unnamed.StringDecoder.decode("");
	}

}
