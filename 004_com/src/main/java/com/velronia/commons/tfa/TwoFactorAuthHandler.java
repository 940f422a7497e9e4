package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * A second-factor method of the mail server's web sign-in: sends the user a code, says what to ask
 * for, and checks what the user enters.
 */
public interface TwoFactorAuthHandler {

	enum TFAValidatorResults { pass, fail, error, missing }

	TFAValidatorResults validate(HttpServletRequest request, String userId, String tfaData, String input);

	void send(HttpServletRequest request, String userId, String tfaData);

	String getPrompt(String tfaData);
}
