package com.velronia.commons.util;

/**
 * Checks a licence key for a user and product. The key algorithm stands nowhere in this repository and
 * the vendor's licence service is not rebuilt, so no key is accepted: the licence check stays in force.
 */
public final class LicenseValidator {

	/** @return true when key is a valid licence of the product for userName; no key is accepted */
	public boolean isValid(String userName, String product, String key, int version) {
		return false;
	}
}
