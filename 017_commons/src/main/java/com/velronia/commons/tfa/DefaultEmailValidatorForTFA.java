/*
 * Sends a one-time code by email as one kind of two-factor check, then checks the code the user
 * types against it. generateCode stores the code, or a failure marker, in the HTTP session under
 * one attribute. validateTFA reads that same attribute, so both calls need the same session and
 * generateCode must run first. Subclasses supply the mail agent through getMailer.
 */
package com.velronia.commons.tfa;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.net.mail.MailUserAgent;
import com.velronia.commons.util.ProxyIP;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public abstract class DefaultEmailValidatorForTFA implements TFAValidator {
	private static final String SESSION_VAR_NAME = "SessionVarForEmail2FA";

	/**
	 * Stores "-2" for a null, empty or badly formed address. Otherwise it stores the code before
	 * sending and overwrites it with "-1" if sending fails, so validateTFA can tell the cases
	 * apart.
	 */
	@Override
	public void generateCode(HttpServletRequest request, String uid, String tfaData) {
		// Check that tfaData is a valid email address
		if (tfaData == null || tfaData.isEmpty() || !JavaMailWrapper.isValidEmail(tfaData)) {
			request.getSession().setAttribute(SESSION_VAR_NAME, "-2");
			LoggingFW.log(10000, TwoFactorAuthManager.LOG_STR,
					"Wanted to generate an email for 2FA but email address is missing or is invalid. " + tfaData);
			return;
		}

		// The bounds 100000 and 999999 keep the code six digits long.
		int randomValue = TGlob.getARandomInt(100000, 999999);
		request.getSession().setAttribute(SESSION_VAR_NAME, randomValue + "");
		if (!generateEmail(request, randomValue + "", tfaData)) {
			request.getSession().setAttribute(SESSION_VAR_NAME, "-1"); // -1 means email could not be generated (failed)
		}
	}

	// Needs to be overridden to get suitable instance of mail user agent
	protected abstract MailUserAgent getMailer(String uid);

	protected boolean generateEmail(HttpServletRequest request, String code, String recipientEmail) {
		// Generate the email using a configured message and send to the recipient
		String subject = System.getProperty("subject.line.for.2fa", "2FA Code: $2FACode");
		// With the default subject and code 123456, the subject becomes "2FA Code: 123456", which
		// is also the plain-text body.
		subject = TGlob.replaceStr(subject, "$2FACode", code);

		String body = subject; // default (plain text)
		boolean html = false;

		File tfaBodyFile = new File("config", "2FABody.html");
		String tfaUrl = "https://web.vendor.example/files/" + System.getProperty("tfa.filename.on.velronia.web", "2FABody.html");
		String htmlBody = TGlob.fetchUrlToLocalFile(tfaUrl, tfaBodyFile);
		// If the template text is empty, the plain-text body is kept; otherwise the ##-marked
		// code, client IP and date tokens are filled in and the mail is sent as HTML.
		if (!htmlBody.isEmpty()) {
			body = htmlBody;
			html = true;
			Hashtable<String, String> keywords = new Hashtable<>();
			keywords.put("2FA_CODE", code);
			keywords.put("IP_ADDRESS", ProxyIP.getRemoteIP(request));
			keywords.put("LOGIN_DATE", TGlob.formatDate());
			body = TGlob.replaceToken(body, keywords, "##");
		}

		MailUserAgent mailer = getMailer("");
		try {
			mailer.sendMessage(recipientEmail, "", "", subject, body, html);
			return true;
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, "Unable to send email for 2FA. " + e.getMessage());
			return false;
		}

	}

	@Override
	public TFAValidator.TFAValidatorResults validateTFA(HttpServletRequest request, String uid, String tfaData, String tfaCode) {

		if (tfaCode == null || tfaCode.isEmpty()) {
			return TFAValidator.TFAValidatorResults.fail;
		}

		String previousSessionValue = (String) request.getSession().getAttribute(SESSION_VAR_NAME);
		if (previousSessionValue == null) {
			LoggingFW.log(10000, TwoFactorAuthManager.LOG_STR, "Random code in session for email validation is missing.");
			return TFAValidator.TFAValidatorResults.fail;
		}
		// The sentinels from generateCode map to error and missing. The typed code is trimmed
		// first, so " 123456 " passes against a stored 123456.
		if (previousSessionValue.equals("-1")) {
			return TFAValidator.TFAValidatorResults.error;
		} else if (previousSessionValue.equals("-2")) {
			return TFAValidator.TFAValidatorResults.missing;
		} else if (previousSessionValue.equals(tfaCode.trim())) {
			return TFAValidator.TFAValidatorResults.pass;
		} else {
			return TFAValidator.TFAValidatorResults.fail;
		}

	}

	@Override
	public String getEmailAddressForMandatory2FA(String uid) {
		return null;
	}

}
