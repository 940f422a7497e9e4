package com.velronia.commons.cache;

import com.velronia.commons.net.mail.Mailer;

import unnamed.StringDecoder;

/**
 * A specialized implementation of the {@link PairValidator} interface that validates both 
 * the keys as email addresses<p>
 */
public class EmailPairValidator implements PairValidator {
	
	@Override
	public String validate(String key1, String key2) {
		if ( ! Mailer.isValidAddress(key1)) {
			return StringDecoder.decode("")+key1 + StringDecoder.decode("");
		}
		if ( ! Mailer.isValidAddress(key2)) {
			return StringDecoder.decode("")+key2 + StringDecoder.decode("");
		}
		return null;
	}
}
