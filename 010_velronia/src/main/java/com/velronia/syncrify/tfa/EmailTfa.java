/*
 * Gives the email two-factor handler its mailer from BaseRequestHandler; the locale argument is
 * ignored, so every locale uses the same lookup.
 */
package com.velronia.syncrify.tfa;

import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.tfa.EmailTFAHandler;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

public class EmailTfa extends EmailTFAHandler{


	@Override
	protected JavaMailWrapper createMailer(String locale) {
		return BaseRequestHandler.getMailer("");
	}

}
