package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/** A second-factor check: sends a code, gives the enrolment URL, validates what the user entered. */
public interface TfaValidator {

	enum TFAValidatorResults { pass, fail, error, missing }

	void sendVerificationCode(HttpServletRequest p_request, String p_userIdOrEmail, String p_emailOrPhoneNo);

	String getAuthUrl(String p_userIdOrEmail);

	TFAValidatorResults validate(HttpServletRequest p_request, String p_userIdOrEmail, String p_emailOrPhoneNo, String p_key);
}
