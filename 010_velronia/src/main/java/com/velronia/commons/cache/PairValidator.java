package com.velronia.commons.cache;

/**
 * The concrete classes that implement this interface are used by {@link PairStore} to validate
 * the data that is being loaded into the store.<P>
 */
public interface PairValidator {
	/**
	 * 
	 * @param key is the primary key or the first value
	 * @param value is the second key or the second value
	 * @return an error message if the pair is not valid; null otherwise
	 */
    public String validate(String key, String value);
}
