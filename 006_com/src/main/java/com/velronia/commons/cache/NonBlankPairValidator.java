/*
 * Checks a key and a value with JavaMailWrapper.isValidEmail and returns null when both pass. The
 * key is checked first, so when both fail only the key's message is returned.
 */
package com.velronia.commons.cache;

import com.velronia.commons.net.mail.JavaMailWrapper;

public class NonBlankPairValidator implements PairValidator {

	/* (non-Javadoc)
	 * @see com.velronia.commons.cache.PairValidator#validate(java.lang.String, java.lang.String)
	 */
	@Override
	public String validate(String key1, String value2) {
		
		if (!JavaMailWrapper.isValidEmail(key1)) {
			return unnamed.I.d("") + key1 + unnamed.I.d(""); 
		}
		
		if (!JavaMailWrapper.isValidEmail(value2)) {
			return unnamed.I.d("") + value2 + unnamed.I.d(""); 
		}
		
		return null; 
	}

}
