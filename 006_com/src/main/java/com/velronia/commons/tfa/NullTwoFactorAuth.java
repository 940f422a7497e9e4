/*
 * Validator that does nothing: no code is sent, no auth URL exists, and validate returns null,
 * which TwoFactorAuthManager.verify treats as a failed check.
 */
package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

public class NullTwoFactorAuth implements TfaValidator {

	@Override
	public String getAuthUrl(String p_userIdOrEmail) {
		return null;
	}

	@Override
	public TfaValidator.TFAValidatorResults validate(HttpServletRequest p_request, String p_userIdOrEmail, String p_emailOrPhoneNo, String p_key) {
		return null;
	}

	@Override
	public void sendVerificationCode(HttpServletRequest p_request, String p_userIdOrEmail, String p_emailOrPhoneNo) {
	}

}
