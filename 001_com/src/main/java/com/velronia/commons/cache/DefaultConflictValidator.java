package com.velronia.commons.cache;

import com.velronia.commons.net.mail.MailUtils;

import unnamed.StringDecoder;

/**
 * <p>Returns a message for the key, or else the value, that is not empty according to
 * MailUtils; null if both are empty.</p>
 */
public class DefaultConflictValidator implements ConflictValidator {

	@Override
	public String validate( String proposedKey, String newValue) {
		if( MailUtils.isEmpty( proposedKey) == false){
			return  StringDecoder.decode("") + proposedKey + StringDecoder.decode("");
		}
		if( MailUtils.isEmpty( newValue) == false){
			return  StringDecoder.decode("") + newValue + StringDecoder.decode("");
		}
		return null;
	}

}
