package com.velronia.commons.cache;

public interface PairValidator {

	/**
	 * Called while entry is about to be added. Returns null if validation succeeded.
	 * Upon failure, the error message string is returned.
	 */
	String validate(String childKey, String parentKey);

}
