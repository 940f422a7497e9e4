package com.velronia.commons.cache;

/**
 * This is a null validator which essentially considers every key-value pair as valid 
 */
public class NullPairValidator implements PairValidator {

	/* (non-Javadoc)
	 * @see com.velronia.commons.cache.PairValidator#validate(java.lang.String, java.lang.String)
	 */
	@Override
	public String validate(String key1, String value2) {
		return null;
	}

}
