package com.velronia.xeams.stagingserver;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.TGlob;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserRepository;

import java.util.Date;

public class TempEmailNormalizer {

	private boolean expired = false;
	
	/** Normalizes email addresses with plus symbol. Returns the address without the plus tags.
	 *   For example, it turns user+yyyyMMdd@mail.example into user@mail.example.
	 */
	public String normalizePlusAddress(String toNormalize) {

		if(toNormalize == null) return toNormalize;

		if(!AppConfig.getInstance().isAllowTempEmailsWithPlusSign()) return toNormalize;

		// If address is not in the form of an email address, done.
		if(!EmailAddressUtil.isEmailAddress(toNormalize)) return toNormalize;

		try {
			String localPart = EmailAddressUtil.getLocalPart(toNormalize);
			String domain = EmailAddressUtil.getDomain(toNormalize);
			if(localPart == null) return toNormalize;

			// Without a plus symbol, try dot addresses instead.
			int idx = localPart.indexOf( '+' );
			if(idx > 0) {

				TokenHolder lst = new TokenHolder(localPart, '+', true);
				String strippedTag = lst.get(0) + unnamed.h.k("") + domain;

				// Find date tag at the end
				String dateTag = lst.get(lst.size()-1);

				// Compute the optional date tag expiration date to ensure the account has not expired. 
				if(dateTag == null || dateTag.length() == 8) {
					if(!TGlob.isValidInteger(dateTag)) return strippedTag;

					try {
						Date date = TGlob.dateStrToDate(dateTag);
						expired = date.before(new Date());

					} catch (InvalidInputException e) {
						return strippedTag;
					}
				}
				return strippedTag;
			} else {
				return normalizeDotAddress(toNormalize);
			}
		} catch(Throwable t) {
			// Do nothing. Just return toNormalize at the end.
		}
		return toNormalize;
	}

	
	/** Treat dot addresses as temporary email address. */
	private String normalizeDotAddress(String toNormalize) {
		
		if(!AppConfig.getInstance().isTreatDotAsTemporaryEmail()) return toNormalize;
		
		String localPart = EmailAddressUtil.getLocalPart(toNormalize);
		if(localPart == null) {
			return toNormalize;
		}
		int lastDot = localPart.lastIndexOf('.');
		if(lastDot == -1) return toNormalize; // Return, no dot was found.
		
		// See if the full email address exists
		User usr = UserRepository.getInstance().resolveUser(toNormalize);
		if(usr != null) {
			// The email address is found, return
			return toNormalize;
		}
		
		// Now strip everything from the last dot on and see if that user exists
		String domain = EmailAddressUtil.getDomain(toNormalize);
		String trimmed = localPart.substring(0, lastDot) + unnamed.h.k("") + domain;
		usr = UserRepository.getInstance().resolveUser(trimmed);
		if(usr != null) {
			return trimmed;
		} else {
			// Dot address also not found, just return the full address.
			return toNormalize;
		}
	}
	
	public boolean isExpired() {
		return expired;
	}
}
