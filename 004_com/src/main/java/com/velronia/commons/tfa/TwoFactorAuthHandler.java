package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/**
 * A second-factor method of the mail server's web sign-in: sends the user a code, says what to ask
 * for, and checks what the user enters. It is the built TwoFactorAuthManager's TFAValidator under the
 * names the mail server's methods use, so the manager runs them as its e-mail and TOTP validators.
 */
public interface TwoFactorAuthHandler extends TFAValidator {

	enum TFAValidatorResults { pass, fail, error, missing }

	TFAValidatorResults validate(HttpServletRequest request, String userId, String tfaData, String input);

	void send(HttpServletRequest request, String userId, String tfaData);

	String getPrompt(String tfaData);

	@Override
	default void generateCode(HttpServletRequest request, String uid, String tfaData) {
		send(request, uid, tfaData);
	}

	@Override
	default String getEmailAddressForMandatory2FA(String uid) {
		return getPrompt(uid);
	}

	@Override
	default TFAValidator.TFAValidatorResults validateTFA(HttpServletRequest request, String uid, String tfaData, String tfaCode) {
		TFAValidatorResults r = validate(request, uid, tfaData, tfaCode);
		return r == null ? null : TFAValidator.TFAValidatorResults.valueOf(r.name());
	}
}
