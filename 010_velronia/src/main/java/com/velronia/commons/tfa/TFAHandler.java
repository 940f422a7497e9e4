package com.velronia.commons.tfa;

import javax.servlet.http.HttpServletRequest;

/** A second-factor method: sends a code to the user and checks the code the user enters. */
public interface TFAHandler {

	enum TFAValidatorResults {
		pass, fail, missing, error
	}

	TFAValidatorResults validateCode(HttpServletRequest request, String userId, String tfaData, String userCode);

	String getPromptText(String tfaData);

	void sendCode(HttpServletRequest request, String userId, String tfaData);
}
