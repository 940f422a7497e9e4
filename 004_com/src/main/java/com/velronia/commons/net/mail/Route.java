/*
 * One routing rule read by MailRouter; match tells whether a sender/recipient pair selects it. On
 * a match it returns routeName passed through IpAddress.normalizeAddress, otherwise null. The
 * route's sender field is tested against the given recipient first, then its recipient field
 * against the given sender, and ANY as recipient accepts every sender not listed in
 * recipientExceptions.
 */
package com.velronia.commons.net.mail;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.net.IpAddress;

import java.util.List;
import java.util.Iterator;

/**
 * Holds details of a Route
 */

class Route {
	String sender;
	String recipient;
	String routeName;
	String recipientExceptions;
	
	static final String ANY_RECIPIENT = "ANY";
	
	private String mapName() {
		IpAddress ip = new IpAddress();
        return ip.normalizeAddress(routeName);
	}
	
	@Override
	public String toString() {
		return new StringBuilder(unnamed.StringDecoder.decode("")).append(recipient).append(unnamed.StringDecoder.decode("")).append(sender).append(unnamed.StringDecoder.decode("")).append(routeName).toString();
	}

	public String match( String sender1, String recipient1) {
		// Null inputs never match, and neither does a pair whose extracted addresses are equal,
		// ignoring case.
		if(sender1 == null || recipient1 == null) {
			return null;
		}
		String extractedSender = EmailAddressUtil.extractAddress( sender1 );
		String extractedRecipient = EmailAddressUtil.extractAddress( recipient1 );

		if(extractedRecipient.equalsIgnoreCase(extractedSender)) {
			return null;
		}
		
		// Two forms are compared, ignoring case: when the field has the decoded prefix, the prefix
		// plus the extracted recipient address; otherwise the whole recipient string as given.
		if(sender.startsWith(unnamed.StringDecoder.decode(""))) {
			String test = new StringBuilder(unnamed.StringDecoder.decode("")).append(extractedRecipient).toString();
			if(!test.equalsIgnoreCase( sender )) {
				return null;
			}
		}
		else {
			if(!recipient1.equalsIgnoreCase( sender )) {
				return null;
			}
		}
		
		// equals is case-sensitive here, so only the exact text ANY acts as a wildcard.
		if(recipient.equals(ANY_RECIPIENT)) {
			// Check for exceptions
			List list = TGlob.csvToList( recipientExceptions, "|");
			// An exception equal to the sender, in the same two forms, vetoes the route even
			// though the recipient is ANY.
			Iterator iterator = list.iterator();
			while( iterator.hasNext()) {
				String exceptRecipient = (String) iterator.next();
				if(exceptRecipient.startsWith(unnamed.StringDecoder.decode(""))) {
					String test = new StringBuilder(unnamed.StringDecoder.decode("")).append(extractedSender).toString();
					if(test.equalsIgnoreCase( 
							exceptRecipient ) ) {
						return null;
					}
				}
				else {
					if( sender1.equalsIgnoreCase( exceptRecipient ) ) {
						return null;
					}
				}
			}
			// end exception check
			return mapName();
		}
		if( recipient.startsWith(  unnamed.StringDecoder.decode("")) ) {
			String test = new StringBuilder(unnamed.StringDecoder.decode("")).append(EmailAddressUtil.extractAddress( sender1 )).toString();
			if(test.equalsIgnoreCase( recipient)) {
				return mapName();
			}
		}
		else {
			if( sender1.equalsIgnoreCase( recipient) ) {
				return mapName();
			}
		}
		
		return null;
	}
}
