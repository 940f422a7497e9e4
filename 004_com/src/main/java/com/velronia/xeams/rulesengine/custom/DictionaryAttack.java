package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.distlist.DistributionListRegistry;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.LowerCaseSetCache;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;
import com.velronia.xeams.users.UserRepository;

import unnamed.StringDecoder;

/**
 * This class attempts to detect dictionary attack. In a such attack, the spammer tries to recipient addresses on
 * an SMTP server to determine which addresses are valid.
 * 
 */
public class DictionaryAttack extends CustomFilter {

	public String getFilterDescription() {
		return StringDecoder.decode("");
	}

	public String getFilterName() {
		return StringDecoder.decode("");
	}
	public DictionaryAttack(){
	}

	@Override
	public int parseMessage(EmailMessage message, StringBuffer logDetail, SMProfile profile, MessageDetail msgDetail) {
		
		
		if (msgDetail.getMessageSource() != 2 && msgDetail.getMessageSource() != 3) {
			
			// Message is not from SMTP service
			
			return 0;
		}

		if (msgDetail.isSenderIsAuthenticated() == true) {
			
			// Authenticated user, no need to detect dictionary attack here.
			
			return 0;
		}

		String[] allRecipients = message.getAllRecipients();
		if (allRecipients == null) {
		
			// No recipients (?), no need to detect dictionary attack here.
			
			return 0;
		}
		int totalRecipients = allRecipients.length;
		if (allRecipients == null || allRecipients.length < 3) {
			
			// Fewer than three recipients, no need to detect dictionary attack here.
			
			return 0;
		}
		
		int invalidCount = 0;

		for (int i=0; i < totalRecipients; i++) {
			String recipient = allRecipients[i];
			
			if (RelayPermissionChecker.getInstance().isLocalDomain(recipient) == false) {
				continue;
			}
			
			
			boolean found = UserRepository.getInstance().hasUser(recipient);
			if (found == false && LowerCaseSetCache.getInstance().containsPrimary(recipient) == false) {
				
			} else {
				continue;
			}
			if (found) {
				continue;
			} 
			found = DistributionListRegistry.getInstance().containsAlias(recipient);
			if (found) {
				continue;							
			}
			invalidCount++;
		}
		
		
		long percInvalid = (invalidCount*100) / totalRecipients;
		if (percInvalid > 20) {
			printScoreString(logDetail, weight, StringDecoder.decode("") + invalidCount + StringDecoder.decode("") + totalRecipients + StringDecoder.decode(""));
			return weight;
		}
		return 0;
	}
}
