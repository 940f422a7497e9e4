package com.velronia.syncrify.tfa;

import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.tfa.AbstractEmailTfa;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

/**
 * This class just needs to override the method that returns the mailer
 * connection object. The mailer name is not used; it simply returns the
 * mailer that is configured for the application.
 * 
 */
public class MailTfaProvider extends AbstractEmailTfa {

	/**
	 * Implements it for Syncrify. BaseRequestHandler has the 
	 * static method for Syncrify.
	 */
	@Override
	protected MailSender createMailer(String mailerName) {
		return BaseRequestHandler.getMailer("");
	}

}
