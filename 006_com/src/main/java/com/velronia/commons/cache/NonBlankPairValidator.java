package com.velronia.commons.cache;

import com.velronia.commons.net.mail.Mailer;

public class NonBlankPairValidator implements PairValidator {

	/* (non-Javadoc)
	 * @see com.velronia.commons.cache.PairValidator#validatePair(java.lang.String, java.lang.String)
	 */
	@Override
	public String validatePair(String key1, String value2) {
		
		if (!Mailer.isValidAddress(key1)) {
			return unnamed.I.d("") + key1 + unnamed.I.d(""); 
		}
		
		if (!Mailer.isValidAddress(value2)) {
			return unnamed.I.d("") + value2 + unnamed.I.d(""); 
		}
		
		return null; 
	}

}
