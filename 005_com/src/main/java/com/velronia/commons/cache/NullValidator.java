package com.velronia.commons.cache;

public class NullValidator implements PairValidator, Validator {

	/**
	 * Accepts every entry; always returns null.
	 */
	@Override
	public String validate(String childKey, String parentKey) {
		return null;
	}
}
