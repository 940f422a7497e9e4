/*
 * Rejects a relation pair unless key and value both pass the mail address check; the message names
 * the first failing one, and null means both passed.
 */
package com.velronia.commons.cache;

import com.velronia.commons.net.mail.EmailAddressUtil;

import unnamed.StringDecoder;

/**
 * Validates the from and to values.
 * 
 */
public class MailAddressValidator implements Validator {

	@Override
	public String validate(String key, String value){
		if (!EmailAddressUtil.isValidAddress(key)){
			return StringDecoder.decode("")+key+StringDecoder.decode("");
		}
		
		if (!EmailAddressUtil.isValidAddress(value)){
			return StringDecoder.decode("")+value+StringDecoder.decode("");
		}
		
		return null;
	}
	
}
