/*
 * Placeholder TOTP validator that generates no code; its null result from validateTFA makes
 * TwoFactorAuthManager.validate return false.
 */
package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

public class DefaultTotpValidatorForTFA implements TFAValidator {

	@Override
	public void generateCode(HttpServletRequest request, String uid, String tfaData) {

	}

	@Override
	public TFAValidatorResults validateTFA(HttpServletRequest request, String uid, String tfaData, String tfaCode) {
		return null;
	}

	@Override
	public String getEmailAddressForMandatory2FA(String uid) {
		return null;
	}

}
