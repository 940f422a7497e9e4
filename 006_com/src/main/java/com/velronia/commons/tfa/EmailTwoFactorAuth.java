package com.velronia.commons.tfa;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.StrictHeaderFilter;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Email two factor auth.
 */
public abstract class EmailTwoFactorAuth implements TfaValidator {

	// The variable name where the "email verification code" is held in user session
	private static final String SESSION_VAR_FOR_EMAIL = "SessionVarForEmail2FA";

	/**
	 * Method not needed for Email TFA
	 * 
	 * @param p_userIdOrEmail
	 */
	@Override
	public String getAuthUrl(String p_userIdOrEmail) {
		return null;
	}

	/**
	 * Validates the received email code with what is in the user session.
	 * 
	 * @param p_userIdOrPhoneNo
	 * @param p_emailOrPhoneNo
	 * @param p_enteredPassword
	 */
	@Override
	public TfaValidator.TFAValidatorResults validate(HttpServletRequest p_request, String p_userIdOrPhoneNo, String p_emailOrPhoneNo, String p_enteredPassword) {
		if (p_enteredPassword == null || p_enteredPassword.isEmpty()) {
			return TfaValidator.TFAValidatorResults.fail;
		}

		String actualPassword = (String) p_request.getSession().getAttribute(SESSION_VAR_FOR_EMAIL);
		if (actualPassword == null) {
			LoggingFW.log(10000, "TwoFactorAuth", unnamed.I.d(""));
			return TfaValidator.TFAValidatorResults.fail;

		} else if (actualPassword.equals(unnamed.I.d(""))) {
			return TfaValidator.TFAValidatorResults.error;

		} else if (actualPassword.equals(unnamed.I.d(""))) {
			return TfaValidator.TFAValidatorResults.missing;

		} else if (actualPassword.equals(p_enteredPassword.trim())) {
			return TfaValidator.TFAValidatorResults.pass;

		} else {
			return TfaValidator.TFAValidatorResults.fail;
		}
	}

	/**
	 * Creates the application specific mailer used by {@link #sendEmail(HttpServletRequest, String, String)}.
	 * 
	 * @param p_body
	 * @return
	 */
	abstract protected StrictHeaderFilter createMailer(String p_body);

	/**
	 * Sends two-factor verification code by email to the specified email address. It sets a random number in user session under the name
	 * {@link #SESSION_VAR_FOR_EMAIL} so we can validate email confirmation code later in {@link #validate(HttpServletRequest, String, String, String)} method.
	 * If the address is invalid or the email could not be sent, the session variable is set to an error marker instead.
	 * 
	 * @param p_request The servlet request object
	 * @param p_credential Not used.
	 * @param p_emailAddress The email to which the email confirmation code needs to be sent.
	 */
	@Override
	public void sendVerificationCode(HttpServletRequest p_request, String p_credential, String p_emailAddress) {
		if (p_emailAddress == null || p_emailAddress.isEmpty() || !Mailer.isValidEmail(p_emailAddress)) {
			p_request.getSession().setAttribute(SESSION_VAR_FOR_EMAIL, unnamed.I.d(""));
			LoggingFW.log(10000, "TwoFactorAuth", unnamed.I.d("") + p_emailAddress);
			return;
		}

		// Generate a 6 digit number that is to be used by the user to
		// verify email address.
		int passwordToSend = FileUtils.randomInt(100000, 999999);

		// Save the same in session
		p_request.getSession().setAttribute(SESSION_VAR_FOR_EMAIL, passwordToSend + "");

		// Send the password by calling sendEmail() method.
		if (!sendEmail(p_request, passwordToSend + "", p_emailAddress)) {
			p_request.getSession().setAttribute(SESSION_VAR_FOR_EMAIL, unnamed.I.d(""));
		}
		return;
	}

	/**
	 * Sends the two-factor verification code by email to the specified email address. The body is taken from a template file in the config directory
	 * if one exists. Returns false upon receiving an exception from
	 * {@link StrictHeaderFilter#acceptsStrict(String, String, String, String, String, boolean)}.
	 * 
	 * @param p_request The servlet request object
	 * @param p_passwordToSend The two factor authentication code to be sent.
	 * @param p_emailAddress The email to which the email confirmation code needs to be sent.
	 * @return True if an email was handed over to the mailer.
	 */
	protected boolean sendEmail(HttpServletRequest p_request, String p_passwordToSend, String p_emailAddress) {
		String propertyName = System.getProperty(unnamed.I.d(""), unnamed.I.d(""));
		String defaultTemplate = unnamed.I.d("");
		String subject = FileUtils.replaceToken(propertyName, defaultTemplate, p_passwordToSend);
		String body = subject;
		boolean customBody = false;

		File configDir = new File("config", unnamed.I.d(""));
		String text = FileUtils.readFileInDirectory(unnamed.I.d("") + System.getProperty(unnamed.I.d(""), unnamed.I.d("")), configDir);
		if (!text.isEmpty()) {
			customBody = true;
			Hashtable<String, String> hash = new Hashtable<String, String>();
			hash.put(unnamed.I.d(""), p_passwordToSend);
			hash.put(unnamed.I.d(""), ClientIpResolver.getClientAddress(p_request));
			hash.put(unnamed.I.d(""), FileUtils.currentDateTime());
			body = FileUtils.fillTemplate(text, hash, unnamed.I.d(""));
		}

		StrictHeaderFilter mailer = createMailer("");
		try {
			mailer.acceptsStrict(p_emailAddress, "", "", subject, body, customBody);
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, unnamed.I.d("") + e.getMessage());
			return false;
		}
	}
}
