/*
 * Implements TwoFactorAuthHandler with empty behaviour: send does nothing, and validate and
 * getPrompt both return null.
 */
package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * A two-factor authentication handler that does nothing.
 */
public class NoOpTwoFactorAuth implements TwoFactorAuthHandler {

	@Override
	public TFAValidatorResults validate(HttpServletRequest request, String userId,
			String tfaData, String input) {
		// A null result makes TwoFactorAuthManager.validate return false, since it only accepts
		// pass.
		return null;
	}

	@Override
	public void send(HttpServletRequest request, String userId, String tfaData) {
	}

	@Override
	public String getPrompt(String tfaData) {
		return null;
	}

}
