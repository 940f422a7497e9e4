package com.velronia.commons.cache;

public interface PairValidator {

	/**
	 * Returns null if the validation passes (valid pair) or a reason for failure - as message - if the validation fails (invalid pair) 
	 * 
	 * @param key1
	 * @param value2
	 * @return null or reason for failure 
	 */
	public String validatePair(String key1, String value2); 
	
}
