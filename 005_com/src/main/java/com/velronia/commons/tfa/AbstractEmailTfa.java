package com.velronia.commons.tfa;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailSender;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.CommonUtil;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Email-based TFA provider. This is an abstract class. Subclass implements 
 * method that creates an instance of com.velronia.commons.net.mail.MailSender.
 *
 */
public abstract class AbstractEmailTfa implements TfaProvider {

	/**
	 * Name of the session attribute used to hold the value of the code sent to the user
	 */
	private static final String SESSION_ATTRIBUTE_NAME = "SessionVarForEmail2FA";

	
	/*====================================================================================
	 * Emails the code to the given address. Returns false if the email could not be sent.
	 *==================================================================================== */
	protected boolean sendEmailCode(HttpServletRequest request, String code, String userInut) {
		String emailSubject = CommonUtil.replace(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""), code) ; 
		String emailBody = emailSubject ;
		
		boolean usesHtml = false ;
		
		// Read the contents of a separate file...
		File xp = new File("config", StringDecoder.xorDecode("")) ;
		String tmp = CommonUtil.readTemplate(new StringBuilder(StringDecoder.xorDecode("")).append(System.getProperty(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""))).toString(), xp) ;
		if (!tmp.isEmpty()) {
			emailBody = tmp ;
			Hashtable<String, String> ht = new Hashtable<String, String>() ;
			ht.put(StringDecoder.xorDecode(""), code) ;
			ht.put(StringDecoder.xorDecode(""), ClientIpResolver.getClientIp(request)) ;
			
			ht.put(StringDecoder.xorDecode(""), CommonUtil.currentDateTime()) ;
			emailBody = CommonUtil.fillTemplate(emailBody, ht, StringDecoder.xorDecode(""));
			usesHtml = true ;
		}

		MailSender mailSender = createMailer("");
		try {
			mailSender.send(userInut, "", "", emailSubject, emailBody, usesHtml) ; 
		}
		catch (VelroniaException mex) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.xorDecode("")).append(mex.getMessage()).toString()) ;
			return false ;
		}
		return true;
	}
	
	
	@Override
	public TFAValidatorResults validate(HttpServletRequest request, String userId, String result, String expected) {
		if (expected == null || expected.isEmpty()) return TFAValidatorResults.fail ;

		String codeSentToUser = (String)request.getSession().getAttribute(SESSION_ATTRIBUTE_NAME) ;

		if (codeSentToUser == null) {
			LoggingFW.log(10000, "TwoFactorAuth", StringDecoder.xorDecode("")) ;
			return TFAValidatorResults.fail ;
		}
		
		// An empty value means the code could not be emailed, so it cannot be used to authenticate a user.
		if (codeSentToUser.equals("")) return TFAValidatorResults.error ;

		// The marker stored when no valid email address was available; report "missing" so the calling class can re-direct to a proper place
		if (codeSentToUser.equals(StringDecoder.xorDecode(""))) return TFAValidatorResults.missing ;
		
		if (codeSentToUser.equals(expected.trim())) {
			return TFAValidatorResults.pass ;
		}
		else {
			return TFAValidatorResults.fail ;
		}
	}

	
	/*====================================================================================
	 * Creates the mail sender used to deliver the code
	 *==================================================================================== */
	protected abstract MailSender createMailer(String s) ; 
	
	
	@Override
	public void sendCode(HttpServletRequest request, String userName, String userInut) {
		// Make sure that userInput, which represents an email address, is a valid email.
		if (userInut == null || userInut.isEmpty() || !EmailAddressUtil.isValid(userInut)) {
			request.getSession().setAttribute(SESSION_ATTRIBUTE_NAME, StringDecoder.xorDecode(""));
			LoggingFW.log(10000, "TwoFactorAuth", new StringBuilder(StringDecoder.xorDecode("")).append(userInut).toString());
			return ;
		}

		int newRandomNumber = CommonUtil.randomInt(100000, 999999) ;	// 100000 to 999999
		request.getSession().setAttribute(SESSION_ATTRIBUTE_NAME, new StringBuilder().append(newRandomNumber).toString());

		boolean emailSentSuccessfully = sendEmailCode(request, new StringBuilder().append(newRandomNumber).toString(), userInut) ;

		// If an error was encountered while sending the email, we will blow off the value stored in the session as that will 
		// prevent user from authenticating, which would have otherwise succeeded had we allowed it.
		if (!emailSentSuccessfully) {
			request.getSession().setAttribute(SESSION_ATTRIBUTE_NAME, "");
		}
		return ;
	}

	@Override
	public String describe(String role) {
		String s = null ;
		return s ;
	}
}
