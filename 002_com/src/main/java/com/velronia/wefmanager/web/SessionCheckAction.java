/*
 * Answers a web request by first passing a license and session gate, then filling request
 * attributes for the page, and finally routing into one of two session start paths. process runs
 * the base handler and then checkSession, which may answer the request itself with a redirect, a
 * message page or an ended session. If the gate passes, attributes come from the license level,
 * the per-user level in UserStore, a system property and a settings flag. dispatchAction then
 * chooses between initSession and initSessionFromKey, using request parameters or the user's
 * catalog entry, and both paths end in redirectTo.
 */
package com.velronia.wefmanager.web;

import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.settings.UserStore;
import com.velronia.wefmanager.auth.LicenseChecker;
import com.velronia.wefmanager.auth.SessionTokenStore;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.LicenseCatalog;
import com.velronia.wefmanager.branding.LicenseLimits;

public class SessionCheckAction extends BaseActionHandler {

	private static final String EMPTY = "";

	/**
	 * Returns true when the request may go on and false when this method has already answered it.
	 * The license is checked only while the session lacks the attribute read here. A permit of 0
	 * redirects, and a permit of 1 allows only the licensed admin user. Any other permit value,
	 * for example 2, passes with no user check.
	 */
	protected boolean checkSession() {
		String log = "";
		if (request.getSession().getAttribute( log ) == null) {
			// log is reused here: it now holds a decoded value, which FileUtils.decode later turns
			// into the licensed admin name.
			log = unnamed.StringDecoder.decode("");
			LicenseChecker licenseChecker = new LicenseChecker();
			int permit = licenseChecker.checkLicense( true );
			if (permit == 0) {
				sendRedirect( unnamed.StringDecoder.decode("") );
				return false;
			} else if (permit == 1) {
				// getTarget must not return null on this path, since equalsIgnoreCase is called on
				// its result.
				String loginUser = pageRenderer.getTarget(); // login user name
				String licdAdmin = FileUtils.decode( log );
				// The match ignores case, so a login of "Admin" passes against a licensed name of
				// "admin".
				if (loginUser.equalsIgnoreCase( licdAdmin ) == false) {
					// a negative stored license type ends the session, otherwise the blocked page is shown
					if (licenseChecker.getStoredLicenseType() < 0) {
						invalidateSession();
					} else {
						showBlockedPage();
					}
					return false;
				}
			}
		}
		return true;
	}

	private void initSession() {

		// initSessionFromKey repeats these same steps after it creates its token, so a change here
		// likely belongs there too.
		String keyPage = SettingsRegistry.getInstance().getValueOr("", unnamed.StringDecoder.decode(""));
		boolean val = ( keyPage.equals( unnamed.StringDecoder.decode("") ));
		// && binds tighter than ?:, so this reads as (val && level three) ? decoded value : "". If
		// either test fails, the attribute is still set, to the empty string.
		request.setAttribute( unnamed.StringDecoder.decode(""), 
				val && LicenseLimits.getInstance().hasAtLeastLevelThree() ? unnamed.StringDecoder.decode("") : "" );
		request.setAttribute( unnamed.StringDecoder.decode(""), pageRenderer.getTarget() );

		// Every attribute is set before redirectTo runs, so they are in place for the target.
		redirectTo( unnamed.StringDecoder.decode("") );
	}

	private void invalidateSession() {
		// 1024 is only the starting capacity, and the buffer grows if the fragments are longer.
		StringBuffer scripttag = new StringBuffer( 1024 );
		
		scripttag
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") );
		// The joined fragments go through FileUtils.decode as one string, after each piece has
		// gone through StringDecoder. showMessage runs while the session is still valid, and the
		// invalidate call comes last.
		showMessage( FileUtils.decode( "" ), FileUtils.decode( scripttag.toString() ) );

		request.getSession().invalidate();
	}

	protected void showBlockedPage() {
		unnamed.StringDecoder.decode("");
		// The message is built the same way as in invalidateSession, but this path keeps the
		// session alive and only marks it with an attribute afterwards.
		StringBuffer htmlMessage = new StringBuffer( 1024 );
		htmlMessage
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( "" )
		.append( unnamed.StringDecoder.decode("") ).append( "" ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( "" ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") )
		.append( unnamed.StringDecoder.decode("") ).append( unnamed.StringDecoder.decode("") );

		showMessage( FileUtils.decode( "" ), FileUtils.decode( htmlMessage.toString() ) );
		// The session attribute is set after the message is shown, so it is only set once
		// showMessage has returned.
		request.getSession().setAttribute("", unnamed.StringDecoder.decode(""));
	}

	/**
	 * Each call creates a new token, bound to both the user name and the client address from
	 * ClientAddressResolver, and exposes it as a request attribute.
	 */
	protected void initSessionFromKey() {
		String username = pageRenderer.getTarget();
		String remoteIp = ClientAddressResolver.getClientAddress( request );
		String token = SessionTokenStore.getInstance().createToken( username, remoteIp );
		request.setAttribute( unnamed.StringDecoder.decode(""), token );

		String keyPage = SettingsRegistry.getInstance().getValueOr("", unnamed.StringDecoder.decode(""));
		boolean val = ( keyPage.equals( unnamed.StringDecoder.decode("") ) );
		request.setAttribute( unnamed.StringDecoder.decode(""),
				val && LicenseLimits.getInstance().hasAtLeastLevelThree() ? unnamed.StringDecoder.decode("") : "" );
		request.setAttribute( unnamed.StringDecoder.decode(""), pageRenderer.getTarget() );

		redirectTo( unnamed.StringDecoder.decode("") );
	}

	/**
	 * The checks run in a fixed order and the first match wins: the first request parameter leads
	 * to initSession, and the second leads to initSessionFromKey. Next, a catalog entry of kind 1
	 * under a license level of at least 3 also leads to initSessionFromKey. Everything else falls
	 * back to initSession.
	 */
	protected void dispatchAction() {

		String uname = pageRenderer.getTarget();
		// The lookup runs before the parameter checks, so it happens even when a parameter decides
		// the path.
		FileEntry p = LicenseCatalog.getInstance().findUser(uname);

		// The null check comes first, so equals is never called on a missing parameter.
		if (request.getParameter( unnamed.StringDecoder.decode("") ) != null && request.getParameter( unnamed.StringDecoder.decode("") ).equals( unnamed.StringDecoder.decode("") )) {
			initSession();
			return;
		}
		if (request.getParameter( unnamed.StringDecoder.decode("") ) != null && request.getParameter( unnamed.StringDecoder.decode("") ).equals( unnamed.StringDecoder.decode("") )) {
			initSessionFromKey();
			return;
		}
		
		// This level belongs to the global license in LicenseLimits, not to the per-user level
		// that process reads from UserStore. For example, a kind 1 user under a level 2 license
		// goes to initSession.
		int level = LicenseLimits.getInstance().getLevel(); 
		if (p != null && level>=3 && p.getKind() == 1) {
			initSessionFromKey();
			return;
		} else {
			// default path
			initSession();
		}
	}

	@Override
	public boolean process() {
		super.process();


		// A false result means a redirect, a blocked page or an ended session has already been
		// sent, so nothing more is set up.
		if (checkSession() == false) 
			return true;

		String product = pageRenderer.getTarget();

		request.setAttribute( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") );
		request.setAttribute( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") );
		request.setAttribute( unnamed.StringDecoder.decode(""), LicenseLimits.getInstance().hasAtLeastLevelThree() ? "" : "" );
		
		// With no target, the per-user lookup is skipped. Only a per-user level of exactly 2 adds
		// the extra attribute.
		if (product != null) {
			int level = UserStore.getInstance().getLevel(product);
			if (level==2) {
				request.setAttribute( unnamed.StringDecoder.decode(""), "" );
			}
		}
		
		// The default argument of getProperty keeps the result non-null, so equalsIgnoreCase
		// cannot fail here.
		if (System.getProperty( "", "" ).equalsIgnoreCase( unnamed.StringDecoder.decode("") )) {
			request.setAttribute( unnamed.StringDecoder.decode(""), "" );
		}
		
		// The attribute is added only when the setting reads false.
		if (SettingsRegistry.getInstance().getBoolean( unnamed.StringDecoder.decode("") )==false) {
			request.setAttribute( unnamed.StringDecoder.decode(""), unnamed.StringDecoder.decode("") );
		}

		request.setAttribute(  unnamed.StringDecoder.decode(""), pageRenderer.getTarget() );

		// Dispatch comes last, so both session start paths see every attribute set above before
		// they redirect.
		dispatchAction();
		return true;
	}
}
