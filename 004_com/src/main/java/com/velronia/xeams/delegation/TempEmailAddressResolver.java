package com.velronia.xeams.delegation;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.MailMessageFactory;
import com.velronia.commons.util.CommandArgs;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.util.Date;

public class TempEmailAddressResolver {

	private boolean expired = false;
	
	/**
	 * Resolves a recipient whose local part carries a dot suffix, such as edit.1234, to the
	 * base address when that user exists.
	 * 
	 * @param recipient
	 * @return
	 */
	private String resolveDotAlias(String recipient) {
		
		if (AppConfig.getInstance().isTreatDotAsTemporaryEmail() == false)
			return recipient;
		
		String localPart = MailMessageFactory.getLocalPart(recipient);
		
		if (localPart == null)
			return recipient;
		
		int pos = localPart.lastIndexOf('.');
		
		if ( pos == -1) 
			return recipient;
		
		// However, before we try to pull the base email, make sure we don't have this
		// e-mail address in the system
		if (UserRepository.getInstance().resolveUser(recipient) != null)
			return recipient;
		
		String domain = MailMessageFactory.getDomain(recipient);
		String resolvedEmail = localPart.substring(0, pos) + unnamed.I.C("") +domain;
		
		User user = UserRepository.getInstance().resolveUser(resolvedEmail);
		
		if (user != null)
			return resolvedEmail;
		
		return recipient;
	}
	
	/**
	 * Returns whether the expiry date checked by the last normalizeRecipient call has passed.
	 * Call this function only after calling normalizeRecipient
	 * @return
	 */
	public boolean isExpired() {
		return this.expired;
	}
	
	/**
	 * Normalizes the e-mail recipient
	 * 
	 * @param recipient
	 * @return
	 */
	public String normalizeRecipient(String recipient) {
		
		if(recipient == null)
			return recipient;
		
			if (AppConfig.getInstance().isAllowTempEmailsWithPlusSign() == false)
				return recipient;
    
			if (MailMessageFactory.isValidEmailAddress(recipient) == false)
    		return recipient;
      
      try {
      	String localPart = MailMessageFactory.getLocalPart(recipient);
      	String domain = MailMessageFactory.getDomain(recipient);
      	
      	if (localPart == null)
      		return recipient;
      	
        if (localPart.indexOf('+') > 0 ) {
        	
	        CommandArgs args = new CommandArgs(localPart, '+', true);
	        String email = args.getToken(0) + unnamed.I.C("") + domain;
	        String expiryDate = args.getToken(args.tokenCount() - 1);
	        
	        if (expiryDate == null || expiryDate.length() == 8) {        	
		        
		        if (!TGlob.isValidInteger(expiryDate)) {
		        	return email;
		        }
		      	//determine if the email address is expired  
		      	try {
			        Date dtExpire = TGlob.dateStrToDate(expiryDate);        
			        this.expired = dtExpire.before(new Date());
		      	} catch (InvalidInputException e) {}
	        }
	        return email;
        }
        
      	return resolveDotAlias(recipient);
      	
      } catch (Throwable t) {}
      
      return recipient;
	}
}
