/*
 * Sends a one-time code by email and later checks the code the user types against it, using the
 * HTTP session as the only shared state. sendVerificationCode checks the address, stores a random
 * six-digit code in the session under SESSION_ATTRIBUTE and mails it through sendEmail. If the
 * address is invalid or the mail fails, it stores a marker value instead. validate then reads that
 * attribute and maps the markers to error or missing, and a match to pass. Subclasses supply the
 * mailer through createMailer, and the send must come before validate in the same session.
 */
package com.velronia.commons.tfa;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.net.mail.TrackHandler;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public abstract class EmailTfaValidator implements TfaValidator
{
	/** The name of the variable that is used to stored the random code */ 
	private static final String SESSION_ATTRIBUTE = "SessionVarForEmail2FA";

	/**
	 * Mails the code to the given address. Returns false if the mail could not be sent.
	 */
	protected boolean sendEmail(HttpServletRequest request, String code, String emailAddress)
	{
		// The subject comes from a system property with a default, and the code is put in place of
		// its token.
		String subjectTemplate = System.getProperty(unnamed.I.C(""), unnamed.I.C(""));
		subjectTemplate = FileUtil.replaceToken(subjectTemplate, unnamed.I.C(""), code);
				
		// Stays false unless an HTML template is found. Without one, the body is just the filled
		// subject, because messageTemplate starts as that subject.
		boolean html = false;

		// Construct the message
		String messageTemplate = subjectTemplate;
		File resetPageTemplate = new File(unnamed.I.C(""), unnamed.I.C(""));
		String htmlTemplate = FileUtil.readTemplate(unnamed.I.C("")  + System.getProperty(unnamed.I.C(""), unnamed.I.C("")), resetPageTemplate);
		if ( ! htmlTemplate.isEmpty() )
		{
   			// Hashtable rejects null keys and values, so each value put here must be non-null.
   			Hashtable<String,String> variables = new Hashtable<String,String>();
  			variables.put(unnamed.I.C(""), code);
 			variables.put(unnamed.I.C(""), ClientAddressResolver.getClientAddress(request));
   			variables.put(unnamed.I.C(""), FileUtil.getTimestamp());
       	  	messageTemplate = FileUtil.fillTemplate(htmlTemplate, variables, unnamed.I.C(""));
   			html = true;
		}
		
		TrackHandler mailer = createMailer("");
		try
		{
			mailer.handleTrack(emailAddress, "", "", subjectTemplate, messageTemplate, html);
		}
		catch (VelroniaException e)
		{
			// A send failure is logged and returned as false, which makes sendVerificationCode
			// replace the stored code with a marker.
			LoggingFW.log(40000, this, unnamed.I.C("")  + e.getMessage());
			return false;
		}
		
		return true;
	}

	
	@Override
	public TFAValidatorResults validate(HttpServletRequest request, String username, String tfaData, String code)
	{
		// A null or empty code fails before the session is read.
		if ( code == null || code.isEmpty())
			return TFAValidatorResults.fail;
		   
		// This is what we sent the user
		String expected = (String) request.getSession().getAttribute(EmailTfaValidator.SESSION_ATTRIBUTE);
		// No attribute means sendVerificationCode was never called in this session.
		if ( expected == null)
		{
			LoggingFW.log(10000, "TwoFactorAuth", unnamed.I.C(""));
			return TFAValidatorResults.fail;
		}
		else
		if ( expected.equals(unnamed.I.C("")))
			return TFAValidatorResults.error;
		else
		if ( expected.equals(unnamed.I.C("")))
			return TFAValidatorResults.missing;
		else
		if ( expected.equals(code.trim()))
			return TFAValidatorResults.pass;
		else
			return TFAValidatorResults.fail;
	}
	
	/* 
	 * Email based 2FA does not generate secrets
	 * @see com.velronia.commons.tfa.TfaValidator#getAuthUrl(java.lang.String)
	 */
	@Override
	public String getAuthUrl(String username)
	{
		return null;
	}	

	/**
	 * Creates the mailer
	 * @param username
	 */
	protected abstract TrackHandler createMailer(String username);
	
	/* 
	 * @see com.velronia.commons.tfa.TfaValidator#sendVerificationCode(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String)
	 */
	@Override
	public void sendVerificationCode(HttpServletRequest request, String username, String tfaData)
	{
		// Verify the input email address
		if ( tfaData == null || tfaData.isEmpty() || ! MailUtils.isValidEmail(tfaData))
		{
			request.getSession().setAttribute(EmailTfaValidator.SESSION_ATTRIBUTE, unnamed.I.C(""));
			LoggingFW.log(10000, "TwoFactorAuth", unnamed.I.C("")  + tfaData);
			return;
		}	
		
   		// Any value from 100000 to 999999 has six digits, so the code is always six digits long.
   		int resetToken = FileUtil.randomInt(100000, 999999);
   		// The code is stored before mailing and is overwritten with a marker below if the send
   		// fails.
   		request.getSession().setAttribute(EmailTfaValidator.SESSION_ATTRIBUTE, resetToken + "");
   		
   		if ( ! sendEmail(request, resetToken + "", tfaData) )
   		{
   			request.getSession().setAttribute(EmailTfaValidator.SESSION_ATTRIBUTE, unnamed.I.C(""));
   		}
	}
}
