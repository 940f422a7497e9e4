package com.velronia.commons.cache;

/**
 * Defines the signature for the validator for {@link RelationStore}.
 *
 */
public interface Validator {

	/**
	 * Validates a key value pair, for example the From and To address of an email message.
	 * 
	 * @param key
	 * @param value
	 * @return null if everything checks out fine, for invalid keys or values, it returns a reason.
	 */
	public String validate(String key, String value);
	
	
}
