package com.velronia.commons.tfa;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.MailDeliveryHandler;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * An implementation of {@link TwoFactorAuthHandler} to enable Email based
 * authentication. The email contains a randomly generated code and is sent to the
 * user's predetermined email address. The user then is requested to enter the code
 * as a string input.
 */

public abstract class EmailTwoFactorAuth implements TwoFactorAuthHandler {

	private static final String SESSION_KEY = "SessionVarForEmail2FA";


	protected boolean sendEmailCode( HttpServletRequest req, String code, String toEmail) {

		String s = System.getProperty(  StringDecoder.decode("")  , 
				 StringDecoder.decode("")  );
		s = TGlob.replaceStr( s, 
				 StringDecoder.decode("") , code);
		String odesc = s;
		
		File templateFile = new File( "config" , 
				 StringDecoder.decode("")  );
		String templateStr = TGlob.fetchUrlToLocalFile( 
				new StringBuilder(  StringDecoder.decode("")    ).append( 
						System.getProperty(  StringDecoder.decode("")  , 
								 StringDecoder.decode("") )  ).toString(), templateFile );
		boolean isHTML = false;
		if ( !templateStr.isEmpty() ) {
			s = templateStr;
			
			Hashtable h = new Hashtable();
			h.put(  StringDecoder.decode("") , code );
			h.put(  StringDecoder.decode("") , ClientIpResolver.getClientIp(req));
			h.put(  StringDecoder.decode("") , TGlob.formatDate() );	
			s = TGlob.replaceToken(s, h,  StringDecoder.decode("") ); // This replaces the tokens in the template
			isHTML = true;
		}

		MailDeliveryHandler mdh = createMailer( "" );
		try {
			mdh.deliver(toEmail, "", "", odesc, s, isHTML);
		} catch (VelroniaException ex) {
			LoggingFW.log(40000, this, 
					new StringBuilder(  StringDecoder.decode("") ).append(ex.getMessage()).toString() );
			return false;
		}
		return true;

	}

	/**
	 * Validate two-factor authentication.
	 *
	 */
	@Override
	public TFAValidatorResults validate(HttpServletRequest req, String userId, String tfaData,
			String codeEnteredByTheUser) {
		
		// If the codeEnteredByTheUser is blank ... quit now
		if ( codeEnteredByTheUser == null || codeEnteredByTheUser.isEmpty() )
			return TwoFactorAuthHandler.TFAValidatorResults.fail;
		
		String key = (String) req.getSession().getAttribute( SESSION_KEY );
		
		if ( key == null ) {
			LoggingFW.log(10000, "TwoFactorAuth", 
					 StringDecoder.decode("") );
 			return TwoFactorAuthHandler.TFAValidatorResults.fail;
		}
				
		// Markers stored by send() when no code could be sent
		if ( key.equals(  StringDecoder.decode("")   ) )
			return TFAValidatorResults.error;

		if ( key.equals(  StringDecoder.decode("")   ) )
			return TFAValidatorResults.missing;

		// If the code sent to the user and the code entered by the user matches, then
		// we are fine. If not ... 
		if ( key.equals( codeEnteredByTheUser.trim() ) ) {
			return TFAValidatorResults.pass;
		} else {
			return TFAValidatorResults.fail;
		}
	}

	@Override
	public String getPrompt(String tfaData) {
		return null;
	}

	@Override
	public void send(HttpServletRequest request, String userId, String tfaData) {
		
		if ( tfaData == null || tfaData.isEmpty() || !EmailAddressUtil.isValidEmail( tfaData ) ) {
			request.getSession().setAttribute( SESSION_KEY, 
					 StringDecoder.decode("")  );
			LoggingFW.log(10000, "TwoFactorAuth", 
					new StringBuilder( 
							 StringDecoder.decode("")  ).append( tfaData ).toString() );
			return;
		}
		
		int code = TGlob.getARandomInt(100000, 999999);
		request.getSession().setAttribute( SESSION_KEY,  new StringBuilder().append( code ).toString() );
		if (!sendEmailCode( request, new StringBuilder().append( code ).toString(), tfaData )) 
			request.getSession().setAttribute( SESSION_KEY, 
					 StringDecoder.decode("")  );
	}
	
	/**
	 * Returns an instance of {@link MailDeliveryHandler} to deliver email message. If the 
	 * input parameter <b>delimitedSettings</b> is populated, then concrete sub-classes may 
	 * parse the string and return properly configured {@link MailDeliveryHandler} object.
	 * @param delimitedSettings string in delimited format, that describes the parameters 
	 * of SMTP delivery method.
	 * @return mail delivery instance
	 */
	protected abstract MailDeliveryHandler createMailer(String delimitedSettings);

}
