package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteHelper;
import com.velronia.sradef.util.TemplateRenderer;

import java.sql.SQLException;

/** 
 *  This class handles the user request command to reset the administrator password.
 *  It allows users to specify their username and if valid, the password is sent via email.
 */
public class PasswordReset extends PageHandler {

	@Override
	public boolean handle() {
		String email = request.getParameter(  unnamed.StringDecoder.decode("") ) ;
		if ( email == null || email.length() == 0 ) {
			showResetForm() ;
		} else {
			resetPassword( email ) ;
		}
		return true ;
	}
	
	/**
	 * Checks if a username exists for the site referenced by the 
	 * user request.
	 */
	
	private void resetPassword( String email ) {
		String site = SiteHelper.getInstance().getSiteName(request) ;
		if ( site == null || site.trim().length() == 0 ) {
			displayError( unnamed.StringDecoder.decode(""), 
					unnamed.StringDecoder.decode("") ) ;
			return ;
		}
		
		SiteAdminList admins = new SiteAdminList(dbConnection); 
		
		// Count the number matching the site name and the user name:
		try {
			String clause = TemplateRenderer.formatNonEmpty(site) + unnamed.StringDecoder.decode("")
					+ quoteLiteral( email ) + "" ;
			int count =	admins.countMatching(clause) ;
			if ( count == 0 ) {
				displayError( unnamed.StringDecoder.decode(""), 
						unnamed.StringDecoder.decode("") ) ;
				return ;
			} else {
				ExSITEADMIN admin = admins.loadAdmin() ;
				sendPasswordMail( site, admin ) ;
				return ;
			}
		} catch( SQLException ex ) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex ) ;
			displayInternalServerError();
			return ;
		}
	}

	/**
	 * Doubles single quotes so the value stays inside its SQL string literal.
	 */
	private static String quoteLiteral( String value ) {
		return value.replace( "'", "''" ) ;
	}

	/**
	 * Shows the user the password reset form.
	 */
	private void showResetForm() {
		dispatchToJsp( unnamed.StringDecoder.decode("") ) ;
	}
	
	/**
	 * Sends an email containing the password to the user.
	 */
	
	private void sendPasswordMail( String site, ExSITEADMIN admin ) {
		String subject = unnamed.StringDecoder.decode("") ;
		String body = unnamed.StringDecoder.decode("") + admin.getPASSWORD() ;
		Mailer mailer = getMailer() ;
		mailer.setFrom( unnamed.StringDecoder.decode("") ) ;
		mailer.setSubjectPrefix( unnamed.StringDecoder.decode("") ) ;
		try {
			mailer.send( admin.getLOGIN() , "" , "", subject, body ) ;
			displayError( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") + admin.getLOGIN() + unnamed.StringDecoder.decode("") ) ;
			return ;
		} catch (VelroniaException ex) {
			LoggingFW.log( 40000, this, ex.getMessage(), ex ) ;
			displayInternalServerError();
			return ;
		}
	}

}
