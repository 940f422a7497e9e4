package com.velronia.commons.cache;

/**
 * Does not validate anything.
 *
 */
public class NullValidator implements Validator {

	@Override
	public String validate(String key, String value){
		return null;
	}
}
