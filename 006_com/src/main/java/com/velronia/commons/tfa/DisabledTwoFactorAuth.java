package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * The implementation needed if Two Factor Auth is disabled in the App.
 */
public class DisabledTwoFactorAuth implements TfaValidator {

	@Override
	public void sendVerificationCode(HttpServletRequest p_request, String p_userIdOrEmail, String p_emailOrPhoneNo) {
		return;
	}

	@Override
	public String getAuthUrl(String p_userIdOrEmail) {
		return null;
	}

	@Override
	public TfaValidator.TFAValidatorResults validate(HttpServletRequest p_request, String p_userIdOrEmail, String p_emailOrPhoneNo, String p_key) {
		return null;
	}
}
