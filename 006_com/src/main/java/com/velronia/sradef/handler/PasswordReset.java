/*
 * Handles a password reminder request for the current site. handle() shows a form when no login is
 * given. Otherwise resetPassword() resolves the host name, selects the site administrator row
 * matching that host and login, and hands the record to sendPasswordEmail(), which mails the
 * stored password to the login address. Every outcome, including success, is reported through
 * displayError(), and SQL or mail failures end in an internal server error page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminTable;
import com.velronia.sradef.servlet.helper.BaseHandler;
import com.velronia.sradef.util.SiteHelper;
import com.velronia.sradef.util.SiteUtil;

import java.sql.SQLException;

import unnamed.StringDecoder;

public class PasswordReset extends BaseHandler
{

	/**
	 * Display the password reset screen
	 */
	private void showResetForm()
	{
		dispatchToJsp( StringDecoder.decode( "" ) );
	}

	/**
	 * Look up the administrator of the current site and send the stored password to him
	 * 
	 * @param login
	 *            Login id for which password reset is requested
	 */
	private void resetPassword( String login )
	{
		String hostName = SiteHelper.getInstance().getHostName( request );
		// Without a usable host name no site can be matched, so the database is not queried at
		// all.
		if( hostName == null || hostName.trim().length() == 0 )
		{
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
		}
		else
		{
			SiteAdminTable siteAdmins = new SiteAdminTable( dbConnection );
			try
			{
				int recordsFound = 0;
				// The filter joins the normalized host and the login around decoded fragments, and
				// the return value is taken as the number of matching rows.
				recordsFound = siteAdmins.select(
						SiteUtil.normalizeHost( hostName ) + StringDecoder.decode( "" ) + login + "" );
				if( recordsFound == 0 )
				{
					displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
				}
				else
				{
					// The host name passed on is the raw one, not the normalized form used in the
					// query, and getRecord() is only read after at least one row was found.
					sendPasswordEmail( hostName, siteAdmins.getRecord() );
				}
			}
			catch( SQLException e )
			{
				// The cause is logged in full, while the user only sees the generic internal error
				// page.
				LoggingFW.log( 40000, this, e.getMessage(), e );
				displayInternalServerError();
			}

		}
	}

	@Override
	public boolean handle()
	{
		String login = request.getParameter( "" );
		if( login == null || login.length() == 0 )
		{
			showResetForm();
		}
		else
		{
			resetPassword( login );
		}

		return true;
	}

	/**
	 * Send an email to the administrator's login address
	 */
	private void sendPasswordEmail( String siteName, ExSITEADMIN siteAdmin )
	{
		String sub = StringDecoder.decode( "" );

		String body = StringDecoder.decode( "" ) + siteAdmin.getPASSWORD();

		Mailer mailer = getMailer();
		mailer.setFrom( StringDecoder.decode( "" ) );
		mailer.setBody( StringDecoder.decode( "" ) );
		try
		{
			// The administrator's login value itself is used as the recipient address, and the
			// confirmation shown afterwards repeats that login.
			mailer.sendMessage( siteAdmin.getLOGIN(), "", "", sub, body );
			displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) + siteAdmin.getLOGIN() + StringDecoder.decode( "" ) );
		}
		catch( VelroniaException e )
		{
			LoggingFW.log( 40000, this, e.getMessage(), e );
			displayInternalServerError();
		}
	}
}
