/*
 * Implements TwoFactorAuthHandler as a placeholder: send does nothing, and getPrompt and validate
 * both return null.
 */
package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * A null Two-factor Authentication Handler. 
 */
public class NullTwoFactorAuth implements TwoFactorAuthHandler {

	@Override
	public String getPrompt(String tfaData) {
		return null;
	}

	@Override
	public void send(HttpServletRequest req, String userId, String tfaData) {
		
	}

	@Override
	public TFAValidatorResults validate(HttpServletRequest req, String userId,
			String tfaData, String codeEnteredByTheUser) {
		// TwoFactorAuthManager.validate treats this null as not passing and returns false.
		return null;
	}

}
