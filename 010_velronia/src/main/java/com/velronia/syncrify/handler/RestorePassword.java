/*
 * Sends a user their stored password by email. handle shows the form JSP unless one action value
 * is posted, in which case restorePassword looks up the password for the posted user name through
 * SecurityManager. When a password is found, emailPassword loads a template file, fills in the
 * client address, the password and a configured value, and sends the result with MailSender.
 * ensurePasswordFile writes a default template under the config folder only when none exists, so
 * an edited template is kept. Each outcome reaches the JSP as a request attribute.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.syncrify.util.MailSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.StringDecoder;

/**
 * <code>RestorePassword</code> Emails the stored password to the user
 */
public class RestorePassword extends PageHandler {

	@Override
	public boolean handle() {

		String as = request.getParameter(StringDecoder.decode( "" ));
		if( as != null && as.equals(  StringDecoder.decode( "" ))) {
			restorePassword();
		} else {
			dispatchToJsp(StringDecoder.decode(""));			
		}
		return true;
	}

	private void emailPassword(String userName, String password) {
		
		String email = AppConfig.getInstance().getStringValue(  "" );
		
		// applySubstitutions replaces the placeholders named by these keys in the template body
		// with the values stored under them.
		Hashtable values = new Hashtable();
		values.put(StringDecoder.decode(""), ClientIpResolver.getClientAddress(request));
		values.put( StringDecoder.decode( "" ), password);
		values.put( StringDecoder.decode( "" ), email);

		String subject = StringDecoder.decode( "" );
		String type = StringDecoder.decode( "" );
		// type holds the failure value until the mail call returns without an exception, so any of
		// the three caught exceptions leaves the page reporting failure.
		String body;

		try {
			// First, read the email body
			body = FileUtil.readFile( ensurePasswordFile());

			// Apply substitutions
			body = FileUtil.applySubstitutions( body, values);

			// Now email it
			MailSender ms = new MailSender();
			// The user name is the first argument, and no attachments are passed (null).
			ms.sendAdminMailWithAttachments(userName, subject, body, null, false, true);

			type = StringDecoder.decode( "" );
		} catch (FileNotFoundException io) {
			LoggingFW.log( 40000 , this, io.getMessage());
		} catch (IOException e) {
			LoggingFW.log( 40000 , this, e.getMessage());
		} catch (VelroniaException e) {
			LoggingFW.log( 40000 , this, e.getMessage(), e);
		}

		request.setAttribute( StringDecoder.decode( "" ), type);

		dispatchToJsp(StringDecoder.decode(""));
	}

	private String ensurePasswordFile() {
		// The path is the config folder followed by a fixed file name. String.valueOf turns a null
		// folder into the text "null" instead of throwing.
		String passwordFile = new StringBuilder(String.valueOf(StaticConfig.getInstance().getConfigFolder())).append(StringDecoder.decode("")).toString();
		File f = new File(passwordFile);
		// An existing template is returned unchanged and is never overwritten.
		if( f.exists()) {
			return passwordFile;
		}
		
		// The default template uses CRLF line breaks. 201 is only the buffer's starting capacity.
		StringBuffer buffer = new StringBuffer(201);
		buffer.append( StringDecoder.decode( "" )).append("\r\n");
		buffer.append( StringDecoder.decode( "" )).append("\r\n");
		buffer.append("\r\n");
		buffer.append( StringDecoder.decode( "" )).append("\r\n");
		buffer.append("\r\n");
		buffer.append( StringDecoder.decode( "" ));
		
		FileUtil.writeFile(f, buffer.toString());

		return passwordFile;
	}

	private void restorePassword() {
		String userName = request.getParameter(StringDecoder.decode( "" ));
		// A missing user name and an unknown user each set a message and go back to the form
		// without sending mail.
		if( userName == null ) {
			request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ));
			dispatchToJsp(StringDecoder.decode(""));
		} else {
			
			com.velronia.sradef.config.SecurityManager sm = com.velronia.sradef.config.SecurityManager.getInstance();
			String pwd = sm.getPassword(userName, false);
			if( pwd == null ) {
				request.setAttribute( StringDecoder.decode( "" ), StringDecoder.decode( "" ));
				dispatchToJsp(StringDecoder.decode(""));
			} else {
				emailPassword( userName, pwd);
			}
		}
	}
}
