package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITEADMIN;
import com.velronia.sradef.db.SiteAdminList;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageRenderer;
import com.velronia.sradef.util.SiteTemplates;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 *         This class is called when one of the users clicks on Forgot Login?
 *         link
 */

public class PasswordReset extends BaseRequestHandler{
	
	
	private void showResetForm() {
		String a = StringDecoder.xorDecode("");
		dispatchToJsp(a);
	}

	/**
	 * Here we know that the login parameter was valid
	 */
	private void sendPasswordEmail(String sitename, ExSITEADMIN admin) {
		String subject = StringDecoder.xorDecode("");
		StringBuilder message = new StringBuilder(StringDecoder.xorDecode(""));
		message.append(admin.getPASSWORD());
	
		JavaMailWrapper mailer = getMailer();
		mailer.setEmail(StringDecoder.xorDecode(""));
		mailer.setOutboundMessageCharset(StringDecoder.xorDecode(""));
		try {
			mailer.sendMessage(admin.getLOGIN(), "", "", subject, message.toString());
			displayError(StringDecoder.xorDecode(""), new StringBuilder(
					StringDecoder.xorDecode("")).append(admin.getLOGIN()).append(StringDecoder.xorDecode(""))
					.toString());
		} catch (VelroniaException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
			displayInternalServerError();
		}
	}

	/**
	 * Counts the admin records of the current site that match the login and,
	 * if there is a match, emails the password of the found admin.
	 * @param Login
	 */
	private void resetPasswordFor(String Login) {

		String sitename = null;
		if ((sitename = SiteTemplates.getInstance().getSiteName(request)) == null
				|| sitename.trim().length() == 0) {
			displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			return;
		}

		SiteAdminList l = new SiteAdminList(dbConnection);
		int counter = 0;
		try {
			//Count the records
			if ((counter = l.loadWhere( PageRenderer.normalizeOrEmpty(sitename)+StringDecoder.xorDecode("")+quoteLiteral(Login)+"")) == 0) {
				// We did NOT find
				displayError(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			} else {
				sendPasswordEmail (sitename, l.getCurrent());
			}
		} catch (SQLException se) {
			LoggingFW.log(40000, this, se.getMessage(), se);
			displayInternalServerError();
		}
	}

	/**
	 * Doubles single quotes so the value stays inside its SQL string literal.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public boolean handle() {
		
		String login = request.getParameter(StringDecoder.xorDecode(""));
		if (login == null || login.length() == 0) {
			showResetForm();
		} else {
			resetPasswordFor(login);
		}
		return true;
	}
}
