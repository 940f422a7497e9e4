/*
 * Provides a TfaProvider whose three methods do nothing, returning null wherever a value is due.
 */
package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * A provider that does nothing.
 *
 */
public class NullTfaValidator implements TfaProvider {

	@Override
	public String describe(String s) {
		return null ;
	}

	@Override
	public TFAValidatorResults validate(HttpServletRequest request, String userName, String code, String userInput) {
		// A null verdict makes TfaManager.checkCode return false, so any entered code is refused.
		return null ;
	}

	@Override
	public void sendCode(HttpServletRequest request, String storedHash, String userInut) {
	}
}
