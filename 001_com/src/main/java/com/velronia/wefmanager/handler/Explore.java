/*
 * Serves the main page after login: a license gate runs first, request attributes for the page are
 * set, and then either a license-status view or an applet page is chosen. checkForLicense returns
 * false once it has written a response itself (a forward, a warning or an error with logout), and
 * handle then stops. Otherwise dispatchToView chooses the page from two request parameters, then
 * from license type and the user's browser type. The attributes set in handle are set before the
 * license-dependent ones in the view methods, so both reach the chosen JSP.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.TimeFormatter;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LoginTokenCache;
import com.velronia.wefmanager.util.LicenseChecker;

import static unnamed.StringDecoder.decode;

public class Explore extends SynaManHandler{


    private static final String EMPTY_VALUE = "";

    /**
     * Builds a long message from decoded fragments, shows it as an error, then invalidates the
     * session so the user has to log in again; the display happens first so the response is
     * written before the session ends.
     */
    private void showErrorAndLogout() {
    	StringBuffer sb = new StringBuffer (1024);
    	 sb.append (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE));
    	 sb.append (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE));
         sb.append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
         sb.append (decode (EMPTY_VALUE)).append (decode(EMPTY_VALUE));
		displayError (TimeFormatter.decode(EMPTY_VALUE),TimeFormatter.decode(sb.toString()));
		request.getSession().invalidate();
    }

    /**
     * Returns false when it has already produced the response, telling handle not to render the
     * page.
     */
    protected boolean checkForLicense() {

		// A session that has already been through the license check is let through
    	if (request.getSession().getAttribute("") != null) {
    		return true;
    	}

		String licBeanSession = decode(EMPTY_VALUE);
		LicenseChecker licChecker = new LicenseChecker();

		int status = licChecker.getLicenseStatus (true);
		// Status 0 hands the request to another handler through the worker instead of rendering
		// here.
		if (status == 0) {
			worker.processRequest(decode(""), request, response);
			return false;
		}

		if (status == 1) {
			// The user name is compared without regard to case; the matching user and all other
			// statuses pass through.
			if (!worker.getCurrentUserName().equalsIgnoreCase (TimeFormatter.decode(licBeanSession))) {
				// A negative stored day count ends the session with an error; otherwise only a
				// warning is shown.
				if (licChecker.getStoredDaysLeft() < 0) showErrorAndLogout();
				else displayWarning();
				return false;
			}
		}
		return true;
	}
    /**
     * The extra attribute gets its decoded value only when the config string matches and LicBean
     * reports Enterprise or higher; otherwise it is set to EMPTY_VALUE.
     */
    private void showLicenseStatus() {

    	boolean dummyCJK = AppConfig.getInstance().getStringValue("", decode(EMPTY_VALUE)).equals(decode(EMPTY_VALUE));

		request.setAttribute (decode(EMPTY_VALUE), (dummyCJK && LicBean.getInstance().isEntOrHigher() ? decode(EMPTY_VALUE) : EMPTY_VALUE));

		request.setAttribute (decode(EMPTY_VALUE), worker.getCurrentUserName());
		dispatchToJsp (decode(EMPTY_VALUE));
    }

    protected void displayAppletPage() {

    	// The login token is bound to both the current user name and the resolved client address.
    	String token = LoginTokenCache.getInstance().createToken(worker.getCurrentUserName(), ClientAddressResolver.getClientAddress(request));
		request.setAttribute(decode(EMPTY_VALUE), token);

		boolean dummyCJK = AppConfig.getInstance().getStringValue("", decode(EMPTY_VALUE)).equals(decode(EMPTY_VALUE));

		request.setAttribute (decode(EMPTY_VALUE), (dummyCJK && LicBean.getInstance().isEntOrHigher() ?  decode("") : EMPTY_VALUE));

		request.setAttribute (decode(EMPTY_VALUE), worker.getCurrentUserName());
		dispatchToJsp (decode(EMPTY_VALUE));
	}

    /**
     * Order matters: the first parameter forces the status view, the second forces the applet, and
     * only then do license type 3 or above and browser type 1 select the applet. A user not found
     * by fetchUserByLogin (uh null) always falls through to the status view.
     */
    protected void dispatchToView() {

    	String 	username  	= worker.getCurrentUserName();
    	UserHolder uh 			= UserManager.getInstance().fetchUserByLogin(username);

		String mode = request.getParameter (decode(EMPTY_VALUE));
		if (mode != null && mode.equals (decode(EMPTY_VALUE))) {
			showLicenseStatus();
			return;
		}

		mode = request.getParameter (decode(EMPTY_VALUE));
		if (mode != null && mode.equals (decode(EMPTY_VALUE))) {
			displayAppletPage ();
			return;
		}

    	int status = LicBean.getInstance().getLicType();
		if (uh != null && status >= 3 && uh.getBrowserType () == 1) {
			displayAppletPage();
			return;
		}
		 showLicenseStatus();
    }

    @Override
    public boolean handle() {

		// The base handler runs before the license gate, even when the gate later stops the
		// request.
		super.handle();

		if (!checkForLicense ()) {
			return true;
		}

		String username = worker.getCurrentUserName();
		request.setAttribute (decode(EMPTY_VALUE), decode(EMPTY_VALUE));
		request.setAttribute (decode(EMPTY_VALUE), decode(EMPTY_VALUE));
		request.setAttribute(decode(EMPTY_VALUE),(LicBean.getInstance().isEntOrHigher() ? "" : ""));

		// Users whose security level is exactly 2 get one extra attribute; a null user name skips
		// the lookup.
		if (username != null && com.velronia.sradef.config.SecurityManager.getInstance().getUserLevel(username) == 2) {
			request.setAttribute (decode(EMPTY_VALUE), "");
		}

    	if (System.getProperty("", "").equalsIgnoreCase (decode(EMPTY_VALUE))) {
    		request.setAttribute(decode(EMPTY_VALUE), "");
    	}

		boolean ignorable = AppConfig.getInstance().getBooleanValue (decode(""));

		// The attribute is set only when the config boolean is false.
		if (!ignorable) {
			request.setAttribute (decode(""), decode(""));
		}
		request.setAttribute (decode(EMPTY_VALUE), worker.getCurrentUserName());
		dispatchToView();
		return true;
    }
	/**
	 * Shows a warning built from decoded fragments like showErrorAndLogout, but keeps the session
	 * and only sets one attribute on it.
	 */
	protected void displayWarning() {

		decode(EMPTY_VALUE);

		StringBuffer sb = new StringBuffer (1024);

		sb.append (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append ( EMPTY_VALUE).append  (decode(EMPTY_VALUE)).append (EMPTY_VALUE).append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
		sb.append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (EMPTY_VALUE).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
		sb.append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE));
		sb.append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE));
		sb.append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE)).append  (decode(EMPTY_VALUE)).append (decode(EMPTY_VALUE));
		sb.append (decode(EMPTY_VALUE))
			.append (decode(EMPTY_VALUE));

		displayError (TimeFormatter.decode(EMPTY_VALUE), TimeFormatter.decode(sb.toString()));
		request.getSession().setAttribute("", decode(EMPTY_VALUE));
	}
}
