package com.velronia.commons.cache;

/**
 * <p>Concrete implementation of ConflictValidator</p>
 */
public class NullConflictValidator implements ConflictValidator {

	/**
	 * Always returns null, meaning everything is fine
	 *
	 * @param entry, the key (i.e. what is being saved, for example, an id)
	 * @param value, the value (i.e. value associated with the key, for example, a url)
	 *
	 * @return Null. Meaning validation was successful
	 */
	@Override
	public String validate( String entry, String value){
		return null;
	}

}
