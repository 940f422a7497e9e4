/*
 * For messages with source 3 or direction 2, flags a From display name that imitates a protected
 * name from the profile's list. It also flags a From header that cannot be parsed. In either case
 * the From header is replaced through setModifiedFromHeader and the weight is scored; every other
 * message returns 0 untouched.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.util.TGlob;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.util.PrefixedListStore;

import java.util.Iterator;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import unnamed.StringDecoder;

public class SenderNameForgery extends CustomFilter {

    @Override
    public String getFilterDescription() {
        return StringDecoder.decode("");
    }
    
    /**
     * A name matches if it equals the fixed decoded name, equals a list entry ignoring case, or if
     * every element of its word array appears among an entry's words. For example, name words [a,
     * b] against entry words [a, b, c] give matched 2, which equals length 2, so the result is
     * true.
     */
    private boolean matchesProtectedName(int pid, String emailName) {
    	if (emailName == null || emailName.isEmpty()) {
    		return false;
    	}
    	
    	// Lowercasing before splitting lets the contains check compare against entries that are
    	// also lowercased.
    	emailName = emailName.toLowerCase();
    	
    	if (emailName.equalsIgnoreCase(StringDecoder.decode(""))) {
    		return true;
    	}
    	
    	String[] dictDelivName = TGlob.wordsToArray(emailName);
    	// The list is fetched per call, keyed by the profile id.
    	List<String> matchedNames = PrefixedListStore.getInstance().getEntriesFor(pid, false);
    	
    	for (Iterator<String> it = matchedNames.iterator(); it.hasNext(); ) {
    		String protectedName = it.next();

    		if (protectedName.equalsIgnoreCase(emailName)) {
	    		return true;
	    	}
	    	
	    	int matched = 0;
	    	
	    	List<String> matchedNameParts = TGlob.wordsToList(protectedName.toLowerCase());
	    	for (int i = 0; i < dictDelivName.length; i++) {
	    		if (matchedNameParts.contains(dictDelivName[i])) {
	    			matched++;
	    		}
	    	}
	    	
	    	// Every word of the display name must be found in one single entry; matches spread
	    	// over several entries do not combine.
	    	if (matched == dictDelivName.length) {
	    		return true;
	    	}
    	}
    	
    	return false;
    }

	@Override
	public int parseMessage(EmailMessage msg, StringBuffer out, SMProfile profile, MessageDetail mDetail) {
		if (mDetail.getMessageSource() == 3 || mDetail.getMessageDirection() == 2) {
			String fromHeader = msg.getFrom();
			// With no From header there is nothing to compare, so the message is not scored.
			if (fromHeader == null) {
				return 0;
			}
			
			InternetAddress address;
			try {
				// A bare address has no personal part; getPersonal then gives null, which
				// matchesProtectedName rejects.
				address = new InternetAddress(fromHeader);
				String emailName = address.getPersonal();

				if (!matchesProtectedName(profile.getProfileId(), emailName)) {
					return 0;
				}

			} catch (AddressException ex) {
				// Assume something forged
            	mDetail.setModifiedFromHeader(StringDecoder.decode("") + msg.getSmtpMailFrom() +
            			StringDecoder.decode(""));
            	// The parse-failure path rebuilds the header from the SMTP envelope sender and
            	// scores without consulting the protected names.
            	printScoreString(out, weight, StringDecoder.decode(""));

				return weight;
			}

			// An empty or null value makes the header the bare From address; otherwise the value
			// is placed in front of it.
			String domain = System.getProperty("", "");
			if (domain == null || domain.isEmpty()) {
				mDetail.setModifiedFromHeader(msg.getFromEmail());
			} else {
				mDetail.setModifiedFromHeader(domain + StringDecoder.decode("") + msg.getFromEmail() +
											StringDecoder.decode(""));
			}

            printScoreString(out, weight, StringDecoder.decode(""));
			return weight;
		}
		
		return 0;
    }

	@Override
	public String getFilterName() {
		return StringDecoder.decode("");
	}
}
