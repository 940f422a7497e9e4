/*
 * Handles requests to the Explore node by running the base handling, checking the license and then
 * choosing which page to show. checkForLicense returns early when a session attribute is already
 * present. Otherwise it asks LicenseManager2 for a status: 0 redirects, and 1 shows an error or
 * warning page unless the login matches one resolved name. A failed check stops handle before any
 * request attributes are set. dispatchToView chooses between the registration page and the applet
 * page from request parameters, or from the license type and the user's browser type, and both
 * pages read AppConfig and LicBean before dispatching to a JSP.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.Bits;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.LicenseManager2;
import com.velronia.wefmanager.util.AppletUtil;

import unnamed.StringDecoder;

/**
 * This handler processes the request to the "Explore" node.
 */

public class Explore extends SynaManHandler {

    /**
     * Constant for the string value ""
     */
    private static final String STR_EMPTY = "";
    
    /**
     * The method that gets invoked to perform the action by this class.
     *
     * @return always <code>true</code>
     */
    @Override
    public boolean handle() {
        // Base handling runs first, before the license check.
        super.handle();

        // A failed check has already written its own response (a redirect or an error page), so no
        // view is dispatched here; handle returns true on every path.
        if (!checkForLicense()) {
            return true;
        }

        // Clear session attributes left over from earlier requests
        request.getSession().removeAttribute("");
        request.getSession().removeAttribute("");
        request.getSession().removeAttribute("");
        
        // The login name may be null, so the user-level lookup below tests it first.
        String member = worker.getLoginName();

        request.setAttribute(StringDecoder.d(""), StringDecoder.d(""));
        request.setAttribute(StringDecoder.d(""), StringDecoder.d(""));
        // The value of this attribute depends only on whether the license is enterprise level or
        // higher.
        request.setAttribute(StringDecoder.d(""), LicBean.getInstance().isEntOrHigher() ? "" : "");
		// Only users at security level 2 get this extra attribute; a null login never reaches the
		// lookup.
		if (member != null && com.velronia.sradef.config.SecurityManager.getInstance()
							.getUserLevel(member) == 2) {
			request.setAttribute(StringDecoder.d(""), "");
		}
        // The system property is compared ignoring case, and its default is used when it is unset.
        if (System.getProperty("", "").equalsIgnoreCase(StringDecoder.d(""))) {
            request.setAttribute(StringDecoder.d(""), "");
        }
        // This attribute is set only when the configuration flag is false.
        if (!AppConfig.getInstance().getBooleanValue(StringDecoder.d(""))) {
            request.setAttribute(StringDecoder.d(""), StringDecoder.d(""));
        }
        request.setAttribute(StringDecoder.d(""), worker.getLoginName());
        // dispatchToView picks the JSP that renders the page.
        dispatchToView();

        return true;
    }

    /**
     * Displays the error message related to invalid license
     */
    private void showLicenseError() {
        // The message is built in pieces with a starting capacity of 1024, and the title and body
        // both pass through FileUtils.resolveText before display.
        StringBuffer sb = new StringBuffer(1024);
        sb.append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""));
        displayError(FileUtils.resolveText(""), FileUtils.resolveText(sb.toString()));
        // Invalidating the session drops every attribute, including the one checkForLicense tests,
        // so the next request runs the full license check again.
        request.getSession().invalidate();
    }

    /**
     * Displays the error message related to Trial Expiration
     */

    protected void displayWarning() {
        StringDecoder.d("");
        // This builds a message shaped like the one in showLicenseError, but the session is kept
        // afterwards.
        StringBuffer sb = new StringBuffer(1024);
        sb.append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append("").append(StringDecoder.d("")).append("")
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append("").append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d(""))
		  .append(StringDecoder.d("")).append(StringDecoder.d("")).append(StringDecoder.d(""));
        displayError(FileUtils.resolveText(""), FileUtils.resolveText(sb.toString()));
        // The key used here is the same one checkForLicense tests, so later requests in this
        // session skip the license check and the warning is not shown again.
        request.getSession().setAttribute("", StringDecoder.d(""));
    }

    /**
     * Displays the applet page.
     */
    protected void displayAppletPage() {
        // Construct the html to be inserted into the page
        AppletUtil appUtil = AppletUtil.getInstance();
        // The page source is built from the login name and the client's address.
        String pageSource = appUtil.buildPageSource(worker.getLoginName(), ClientIpResolver.getClientAddress(request));
        request.setAttribute(StringDecoder.d(""), pageSource);

        // The setting is read with a default and counts as a solo server only when it equals the
        // expected value.
        boolean isSoloServer = AppConfig.getInstance().getStringValue("", StringDecoder.d("")).equals(StringDecoder.d(""));
        // The flag is set only for a solo server whose license is enterprise level or higher.
        request.setAttribute(StringDecoder.d(""), (isSoloServer && LicBean.getInstance().isEntOrHigher()) ? StringDecoder.d("") : "");
        
        request.setAttribute(StringDecoder.d(""), worker.getLoginName());
        dispatchToJsp(StringDecoder.d(""));
    }

    /**
     * Chooses between the registration page and the applet page.
     */
    protected void dispatchToView() {
        String clientName = worker.getLoginName();
        // userHolder is null when no user matches the login, and the fallback branch below checks
        // for this.
        UserHolder userHolder = UserManager.getInstance().fetchUserByLogin(clientName);

        // An explicit request parameter takes priority: the first match shows the registration
        // page and the second shows the applet page.
        if (request.getParameter(StringDecoder.d("")) != null && request.getParameter(StringDecoder.d("")).equals(StringDecoder.d(""))) {
            showRegistrationPage();
        } else if (request.getParameter(StringDecoder.d("")) != null && request.getParameter(StringDecoder.d("")).equals(StringDecoder.d(""))) {
            displayAppletPage(); 
            
        } else {
            // Without a matching parameter, the applet page needs a known user, a license type of
            // at least 3 and browser type 1. For example, license type 2 always leads to the
            // registration page.
            int licType = LicBean.getInstance().getLicType();
            if (userHolder != null && licType >= 3 && userHolder.getBrowserType() == 1) {
            	displayAppletPage();
            } else {
                showRegistrationPage();
            }
        }
    }

    /**
     * Called to evaluate whether the license is valid or not.
     *
     * @return <code>true</code> if the license is still valid, <code>false</code> otherwise.
     */
    protected boolean checkForLicense() {

        // displayWarning sets an attribute under this key, so once it is present the check counts
        // as already passed for this session.
        if (request.getSession().getAttribute("") != null) {
            return true;
        }


        // This name is compared with the login name after resolveText, and a matching login is
        // exempt from the status-1 block below.
        String user = StringDecoder.d("");
        LicenseManager2 lic = new LicenseManager2();

        // Status 0 redirects, status 1 blocks users who are not exempt, and any other value passes
        // the check.
        int status = lic.evaluateLicenseStatus(true);

        // Check for invalid license conditions
        if (status == 0) {
            worker.redirect(StringDecoder.d(""), request, response);
            return false;
        } else if (status == 1 && !worker.getLoginName().equalsIgnoreCase(FileUtils.resolveText(user))) {
            // A negative validity code shows the license error and invalidates the session. Any
            // other code shows the warning and marks the session.
            if (lic.getValidityCode() < 0) {
                showLicenseError();
            } else {
                displayWarning();
            }
            return false;
        }
        return true;
    }

    /**
     * Dispatches the request to the registration page.
     */
    private void showRegistrationPage() {
    	// The single-server setting is read with a default, so it is never null.
    	String singleServerInstall 	= AppConfig.getInstance().getStringValue("", "");
    	request.setAttribute(StringDecoder.d(""), singleServerInstall.equals(StringDecoder.d("")) && LicBean.getInstance().isEntOrHigher() ? StringDecoder.d("") : STR_EMPTY);

        request.setAttribute(StringDecoder.d(""), worker.getLoginName());
        
        // Show the link back to the home page only if the flag bit is not set
        // and the license allows it
		long flags 			= AppConfig.getInstance().getLongValue("", 0L);
    	// When bit 512 is set in the flags value, the back link is hidden.
    	boolean showBackLink= !Bits.containsBits(flags, 512L);
    	LicenseManager2 licm= new LicenseManager2();
    	int status			=  licm.getLicenseStatus(); 
    	// Even with the bit clear, the link is hidden when the license status is below 3 or the
    	// user status is not 1. For example, status 3 with user status 1 keeps the link.
    	if (status < 3 || worker.getUserStatus() != 1) {
    		showBackLink = false;
		}
    	
        // An empty value tells the page to leave out the back link.
        request.setAttribute(StringDecoder.d(""), showBackLink ? StringDecoder.d("") : STR_EMPTY);
        dispatchToJsp(StringDecoder.d(""));
    }
}
