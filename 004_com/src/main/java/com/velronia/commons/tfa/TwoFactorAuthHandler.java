package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * A second-factor method of the mail server's web sign-in: sends the user a code, says what to ask
 * for, and checks what the user enters. It is the built TwoFactorAuthManager's {@link TFAValidator}
 * under the names the mail server's methods give it.
 */
public interface TwoFactorAuthHandler extends TFAValidator {

	TFAValidatorResults validate(HttpServletRequest request, String userId, String tfaData, String input);

	void send(HttpServletRequest request, String userId, String tfaData);

	String getPrompt(String tfaData);

	@Override
	default TFAValidatorResults validateTFA(HttpServletRequest request, String uid, String tfaData, String tfaCode) {
		return validate(request, uid, tfaData, tfaCode);
	}

	@Override
	default void generateCode(HttpServletRequest request, String uid, String tfaData) {
		send(request, uid, tfaData);
	}

	/** @return null: the mail server's methods name no address for a mandatory second factor, as the built validators don't */
	@Override
	default String getEmailAddressForMandatory2FA(String uid) {
		return null;
	}
}
