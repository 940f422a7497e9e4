/*
 * Handles a password reminder request. With no fragment parameter it shows the reset form.
 * Otherwise it builds a lookup path from the normalized site name and the fragment, and checks
 * that an admin record matches that path. It then emails that admin's stored password to the
 * admin's login address. handle picks the branch, resetPassword does the lookup, and
 * sendPasswordEmail sends the mail and reports the outcome. Database and mail failures are logged
 * and shown as an internal server error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.MailUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.AdminLookup;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.PageIncludeProcessor;
import com.velronia.sradef.util.SiteManager;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class PasswordReset extends ServletHelperBase {

	
	private void showResetForm() {
	    dispatchToJsp( StringDecoder.decode( "" ) );
	}
	
	private void resetPassword( String fragment ) {
		String sitename = SiteManager.getInstance().getSiteName( request );
		// A missing or blank site name stops here, before any database work, because the lookup
		// path is built from it.
		if ( sitename == null || sitename.trim().length() == 0 ) {
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
			return;
		}
    	
    	try {
			AdminLookup lookup = new AdminLookup( dbConnection );
    		// The lookup key joins the normalized site name, a fixed decoded piece and the
    		// caller's fragment in that order. A zero count ends the request before findAdmin is
    		// called.
    		int count = lookup.countByPath( PageIncludeProcessor.normalizeValue(sitename) + StringDecoder.decode( "" ) + fragment + "" );
    		
    		if ( count == 0 ) {
    			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
    			return;
    		} 
    		
    		ExSITEADMIN admin = lookup.findAdmin();
    		sendPasswordEmail( sitename, admin);
    		
    	} catch ( SQLException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			displayInternalServerError();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
	 */
	@Override
	public boolean handle() {
		
		String fragment = request.getParameter( "" );
		
		// A missing fragment and an empty fragment both fall back to the form, so only a nonempty
		// value reaches the database.
		if ( fragment == null || fragment.length() == 0 ) {
        	showResetForm();
        	
		} else {
			resetPassword( fragment );
		}
        
		return true;
	}
	
	private void sendPasswordEmail( String servlet, ExSITEADMIN admin) {

		String subject = StringDecoder.decode( "" );
		// The admin's login is used as the recipient address, and the stored password is appended
		// to the decoded body text.
		String toEmail = admin.getLOGIN();
		String body = StringDecoder.decode( "" ) + admin.getPASSWORD();
		
		MailUtils mail = getMailer();
		mail.setHost( StringDecoder.decode( "" ) );
		mail.setFrom( StringDecoder.decode( "" ) );

		try {
			mail.sendMail( toEmail, "", "", subject, body );
			// On success the confirmation is shown through displayError, here carrying a normal
			// message built around the admin's login.
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) +
					admin.getLOGIN() + StringDecoder.decode( "" ) );
			
		} catch ( VelroniaException e ) {
			LoggingFW.log( 40000, this, e.getMessage(), e );
			displayInternalServerError();
		}
	}	
}
