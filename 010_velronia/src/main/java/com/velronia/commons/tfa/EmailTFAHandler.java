/*
 * Runs two-factor authentication by email, sharing one HTTP session attribute between its two
 * steps. sendCode stores a six-digit code under that key and mails it through a mailer that
 * subclasses supply. validateCode, which must run later in the same session, compares the user's
 * input with the stored value. Marker values in the attribute record an unusable address or a
 * failed send, so validation can report missing or error instead of a plain failure.
 */
package com.velronia.commons.tfa;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public abstract class EmailTFAHandler implements TFAHandler
{
	/**
	 * Called once per sendCodeEmail with an empty caller string.
	 */
	protected abstract JavaMailWrapper createMailer(String caller);
    
    @Override
    public TFAValidatorResults validateCode( HttpServletRequest request, String userId, String tfaData, String userCode )
    {
    	// Blank input fails at once, without looking at the session.
    	if( userCode == null || userCode.isEmpty() )
    	{
    		return TFAValidatorResults.fail;
    	}

		String code;
		// The attribute is absent only if sendCode never ran in this session, so this is logged
		// and treated as a failed attempt.
		if( ( code = (String)request.getSession().getAttribute( SESSION_CODE_KEY ) ) == null )
		{
			LoggingFW.log(10000, "TwoFactorAuth", StringDecoder.decode("") );
			return TFAHandler.TFAValidatorResults.fail;
		}
		
		// An empty string is stored by sendCode when mailing failed, so this case is an error
		// rather than a wrong code.
		if( code.equals( "" ) )
		{
			return TFAValidatorResults.error;
		}
		else if( code.equals( StringDecoder.decode("") ) )
		{
		    return TFAHandler.TFAValidatorResults.missing;
		}
		else if( code.equals( userCode.trim() ))
		{
			return TFAValidatorResults.pass;
		}
		else
		{
			return TFAValidatorResults.fail;
		}
    }

    /**
     * Email delivery needs no prompt text, so this returns null.
     */
    @Override
    public String getPromptText(String tfaData)
    {
        return null;
    }

    
    /**
     * The session attribute read by validateCode and written by sendCode.
     */
    private static final String SESSION_CODE_KEY = "SessionVarForEmail2FA";

    /**
     * Sends the code by email message to the given address. By the way, this method does not do input validation.
     * Assumes that a valid email address has been passed. 
     * 
     * @param request Instance of the current HttpRequest
     * @param code Two Factor Authentication code to send
     * @param toEmailAddress Recipient email address
     * @return true if the message was sent; false otherwise
     */
    protected boolean sendCodeEmail( HttpServletRequest request, String code, String toEmailAddress )
    {
        // The subject comes from a system property with a default, with the code substituted in.
        // The body starts out as that same plain-text subject.
        String subjectTemplate = System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") );
        String subject =  FileUtil.replace( subjectTemplate, StringDecoder.decode(""), code);
        String body = subject;
        
        boolean isEmailBodyHTML = false;
        
        File templateFile = new File(StringDecoder.decode(""), StringDecoder.decode(""));
        
        String template;
        // If a non-empty template is found, it replaces the body. It is filled with the code, the
        // client IP and the host name, and sent as HTML.
        if( (template = FileUtil.readTemplate( StringDecoder.decode("") + System.getProperty( StringDecoder.decode(""), StringDecoder.decode("") ), templateFile )).isEmpty() == false )
        {
            Hashtable<String, String> values = new Hashtable<String, String>();
            values.put( StringDecoder.decode(""), code );
            values.put( StringDecoder.decode(""), ClientIpResolver.getClientIp(request) );
            values.put( StringDecoder.decode(""), NetworkUtils.getHostName3() );

            body = FileUtil.fillTemplate( template, values, StringDecoder.decode("") );
            isEmailBodyHTML = true;
        }
        
        JavaMailWrapper sender = createMailer( "" );

        try
        {
        	// VelroniaException from the mailer is logged and turned into a false return.
        	sender.sendMessage( toEmailAddress, "", "", subject, body, isEmailBodyHTML );
            return true;
        }
        catch( VelroniaException e )
        {
        	LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage() );	
        }
        
        return false;
    }


	@Override
	public void sendCode( HttpServletRequest request, String userId, String tfaData )
	{
        // A missing or malformed address stores a marker in place of a code and sends nothing, so
        // validation sees the marker rather than an absent attribute.
        if( tfaData == null || tfaData.isEmpty() || JavaMailWrapper.isValidEmail(tfaData)==false )
        {
            request.getSession().setAttribute( SESSION_CODE_KEY, StringDecoder.decode("") );
            LoggingFW.log(10000, "TwoFactorAuth", StringDecoder.decode("") + tfaData );
            return ;
        }

        // Step 2a: Generate 6 digit random number
        int code = FileUtil.randomInt(100000, 999999);

        // Step 2b: Save it in session
        request.getSession().setAttribute( SESSION_CODE_KEY, code + "" );

        // Step 2c: Send it via email
        if( sendCodeEmail(request, code + "", tfaData ) == false )
        {
            // The undelivered code is replaced with an empty string, so a later validation returns
            // error and no code can match.
            request.getSession().setAttribute( SESSION_CODE_KEY, "" );
        }        
		
	}

}
