/*
 * Serves an admin configuration area: handle() reads an action parameter, puts license-related
 * attributes on the request and passes control to one private routine that either renders a page
 * or saves posted settings. Each save routine reads request parameters and writes them into the
 * AppConfig singleton, usually updating a key and adding it with a type code when the update
 * reports false, then calls saveConfig. Most then call showSettings, which reads those values back
 * into request attributes for the settings page. Some saves also push values into system
 * properties, the proxy setup, the trackers or SecurityManager so they apply at once, and a port
 * save requests a background restart. Two static fields, shared by every instance, throttle the
 * support email and keep its last outcome.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.l.UsageTracker;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.OAuthConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.util.AccessTracker;
import com.velronia.oauth.OpenIdConfig;
import com.velronia.oauth.OpenIdDiscoverer;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.FolderHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.ConfigDrivenScheduler;
import com.velronia.wefmanager.util.ServerDetector;
import com.velronia.wefmanager.util.EmailSender;
import com.velronia.wefmanager.util.ConfigStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Handles all configuration related tasks
 */

public class Configuration extends SynaManHandler
{	
	/**
	 * Message from the latest support email attempt, sent or failed; requests inside the throttle
	 * window show it again instead of sending.
	 */
	private static String lastResult;
	/**
	 * Time in milliseconds of the last accepted support email; starting at 0 makes the first call
	 * pass the 10-second check, since the current time is far above 10,000.
	 */
	private static long lastSupportEmailTime = 0;

	/**
	 * Reads useAdminAsSender from AppConfig and either sets a system property to the stored
	 * adminEmail or removes that property, so turning the option off leaves no old sender behind;
	 * saveMailSettings calls it after writing the new values in memory and before saving them.
	 */
	public static void configureGlobalSender()
	{
		// If it has been configured to use admin email id as a sender
		// Set the system property
		if (AppConfig.getInstance().getBooleanValue("useAdminAsSender")) {
			System.setProperty(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("adminEmail"));
		} else {
			// Removing the property, rather than setting it to an empty value, leaves it absent
			// until the option is enabled again.
			System.getProperties().remove(StringDecoder.decode(""));
		}
	}

	/**
	 * Default landing view, used when no known action is posted: sets title and breadcrumb,
	 * exposes the root folder list and the limited-license flag as a "true"/"false" string, then
	 * forwards to the page.
	 */
	private void showHome(int licType)
	{
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] { { "Home", StringDecoder.decode("") } });

		request.setAttribute(StringDecoder.decode(""), getRootFolders());
		// Boolean.toString gives the text form, for example licType 1 yields "true" and licType 5
		// yields "false".
		request.setAttribute(StringDecoder.decode(""), new Boolean(isLimitedLicense(licType)).toString());

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Builds the folder list from every FolderHolder path, shortens Windows drive paths to the
	 * drive root, sorts the list and then drops any entry that starts with an earlier kept entry,
	 * so nested paths fold into the entry that contains them.
	 */
	private List<String> getRootFolders()
	{
		List<FolderHolder> list = UserManager.getInstance().getFolders();
		List<String> listFolders = new ArrayList<String>();
		for(int i=0; i<list.size(); i++) 
		{
			FolderHolder fh = (FolderHolder)list.get(i);
			
			// Get the folder path
			String folder = fh.getPath();
			
			// Reduce a Windows drive path to its drive root
			if (folder.length() > 2 && folder.charAt(1) == ':' && folder.charAt(2) == '\\') {
				// The length check guards charAt(2); for example "d:\Projects\x" becomes "D:\", so
				// two paths on the same drive reduce to the same text and the duplicate is removed
				// below.
				folder = folder.substring(0, 3).toUpperCase();
			}

			listFolders.add(folder);
		}
		
		// Natural String order puts a string before every longer string that starts with it, which
		// lets the single pass below compare each entry only with the last kept one.
		Collections.sort(listFolders);
		
		// Remove folders that start with a previously kept entry
		int i = 0;
		String righMostItem = StringDecoder.decode("");
		// The index moves forward only when an entry is kept; after remove(i) the next element
		// shifts into position i, so advancing there would skip it. Example: sorted "/data",
		// "/data/sub", "/home" keeps "/data" and "/home" once the first entry is kept.
		while(listFolders.size() > i)
		{
			String folder = (String)listFolders.get(i);
			if (folder.startsWith(righMostItem)) {
				listFolders.remove(i);
			} else {
				// The kept entry becomes the prefix that later entries are tested against.
				righMostItem = (String)listFolders.get(i++);
			}
		}
		
		// Fall back to the first file system root
		if (listFolders.size() == 0) {
			// With no folders at all, the first root reported by File.listRoots is used, so the
			// page always gets at least one entry.
			listFolders.add(File.listRoots()[0].getAbsolutePath());
		}

		return listFolders;
	}

	/**
	 * Stores the mail settings posted by the form, refreshes the sender system property, saves and
	 * shows the settings page again.
	 */
	private void saveMailSettings(int licType)
	{
		String adminEmail = request.getParameter("adminEmail");
		String smtpServer  = request.getParameter("smtpServer");
		String smtpPort = request.getParameter("");
		String sendAddress  = request.getParameter("");
		String smtpPassword  = request.getParameter("smtpPassword");
		String smtpSecurity  = request.getParameter("smtpSecurity");
		
		// Only the presence of the parameter counts, because a form omits a checkbox that is not
		// checked.
		boolean useAdminAsSender = request.getParameter("useAdminAsSender") != null;
		
		boolean useWebSmpt = request.getParameter("useWebSmtp") != null;
		
		
		
		// It is possible to get null, if selection is not made, so set it to none
		if (smtpSecurity == null) {
			smtpSecurity = "None";
		}
		
		try {
			// String concatenation turns a missing parameter into the text "null" instead of
			// throwing; when setConfigValue reports false the key is added, with type code 1 here
			// and 4 for the true/false flags below.
			if (!AppConfig.getInstance().setConfigValue("adminEmail", "" + adminEmail)) {
				AppConfig.getInstance().addConfigValue("adminEmail",  "" + adminEmail, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("useAdminAsSender", "" + useAdminAsSender)) {
				AppConfig.getInstance().addConfigValue("useAdminAsSender",  "" + useAdminAsSender, (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("useWebSmtp", "" + useWebSmpt)) {
				AppConfig.getInstance().addConfigValue("useWebSmtp",  "" + useWebSmpt, (short) 4);
			}
			
			// These five keys are written with setConfigValue alone; its result is not checked and
			// no add follows, unlike the three keys above.
			AppConfig.getInstance().setConfigValue("smtpServer", smtpServer);
			AppConfig.getInstance().setConfigValue("", smtpPort);
			AppConfig.getInstance().setConfigValue("", sendAddress);
			AppConfig.getInstance().setConfigValue("smtpPassword", smtpPassword);
			AppConfig.getInstance().setConfigValue("smtpSecurity", smtpSecurity);
			
			// Set the system email address
			configureGlobalSender();
	
			// saveConfig writes the in-memory values; only after it succeeds is the result message
			// set and the page shown.
			AppConfig.getInstance().saveConfig();
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			// showSettings reads every value back from AppConfig, so the page shows what was
			// stored rather than the raw posted text.
			showSettings(licType);

		} catch (InvalidInputException e) {
			// On InvalidInputException the error is logged at level 40000 and a server error page
			// is shown; values already set in memory stay set and the success message is never
			// added.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}

	}

	/**
	 * Renders the tracker page: showIps picks the AccessTracker IP entries or its user entries,
	 * each with its own label, and usage details from UsageTracker are added in both cases.
	 */
	private void showAccountPage(boolean showIps) 
	{
		setBreadcrumbs(new String[][] {
				{"Home", "app" },
				{ StringDecoder.decode(""), StringDecoder.decode("") },
				{ StringDecoder.decode(""), StringDecoder.decode("") }
				});

		if (showIps) {
			request.setAttribute(StringDecoder.decode(""), AccessTracker.getInstance().getIpEntries());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), AccessTracker.getInstance().getUserEntries());
			request.setAttribute(StringDecoder.decode(""), "Users");
		}
		
		// Usage details
		request.setAttribute(StringDecoder.decode(""), UsageTracker.getInstance().listEntryDetails());

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Returns false only for licType 2 through 10 inclusive; for example 1 gives true, 5 gives
	 * false, and 11, 0 or any negative value gives true.
	 */
	private boolean isLimitedLicense(int licType)
	{
		if ((licType > 1 && licType <= 10)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Copies each stored setting into request attributes for the settings page. Flags become a
	 * decoded marker string when on and "" when off; unset numbers fall back to 0, the SMTP port
	 * to 25 and the security mode to "None". A setting saved elsewhere in this class shows on the
	 * page only if it is also read here.
	 */
	private void showSettings(int licType)
	{
		// Concatenating with "" turns the int into text; 0 shows when the port was never stored.
		request.setAttribute("httpPort", "" + AppConfig.getInstance().getIntValue("httpPort", 0));
		request.setAttribute("httpPort2", "" + AppConfig.getInstance().getIntValue("httpPort2", 0));
		request.setAttribute("httpPortSSL", "" + AppConfig.getInstance().getIntValue("httpPortSSL", 0));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("", AppConfig.getInstance().getStringValue("", "false").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		
		// When the OS check matches, the attribute gets decoded text plus the detected container;
		// otherwise it shows the FIPS cipher option, which saveHttpPorts saves only in that same
		// non-matching case.
		if (new ServerDetector().isMatchingOs()) {
			request.setAttribute(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(new ServerDetector().detectContainer()).toString());
		} else { // Different OS
			request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("useFipsCiphers", "false").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		}

		request.setAttribute("smtpServer", AppConfig.getInstance().getStringValue("smtpServer", ""));
		request.setAttribute("useAdminAsSender", AppConfig.getInstance().getBooleanValue("useAdminAsSender") ? StringDecoder.decode("") : "");
		request.setAttribute("useWebSmtp", AppConfig.getInstance().getBooleanValue("useWebSmtp") ? StringDecoder.decode("") : "");
		
		// 25 is used when no SMTP port has been stored.
		request.setAttribute("", "" + AppConfig.getInstance().getIntValue("", 25));
		request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
		request.setAttribute("smtpPassword", AppConfig.getInstance().getStringValue("smtpPassword", ""));
		request.setAttribute("smtpSecurity", AppConfig.getInstance().getStringValue("smtpSecurity", "None"));
		request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail", ""));
		request.setAttribute(StringDecoder.decode(""), worker.getCurrentUserName());
		// Tests bit 128 of the stored flags, the bit that saveGeneralSettings sets or clears from
		// its emptyRecycleBin parameter.
		request.setAttribute(StringDecoder.decode(""), BitUtils.hasBits(AppConfig.getInstance().getLongValue("flags", 0) ,128L) ? StringDecoder.decode("") : "");
		// This is the same "localhost" test saveGeneralSettings uses to decide whether the IP
		// restriction changed.
		request.setAttribute(StringDecoder.decode(""), SecurityManager.getInstance().getIPRestriction(worker.getCurrentUserName()).equals("localhost") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("disableCsrfPrevention") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
		request.setAttribute("", AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("forceTLS1_2") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("denyAccessFromTor") ? StringDecoder.decode("") : "");
		request.setAttribute("allowMappedDrives", AppConfig.getInstance().getBooleanValue("allowMappedDrives") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("forceNewUsersToChangePwd") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("atRestEncryption") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), 
				(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ? StringDecoder.decode("") : ""));
		request.setAttribute(StringDecoder.decode(""), 
				(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ? StringDecoder.decode("") : ""));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("BlockUserForIncorrectPasswords") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), 
				(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode("")).equals(StringDecoder.decode("")) ? StringDecoder.decode("") : ""));
		request.setAttribute(StringDecoder.decode(""), 
				(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : ""));
		request.setAttribute(StringDecoder.decode(""), 
				(AppConfig.getInstance().getStringValue(StringDecoder.decode(""), "false").equals(StringDecoder.decode("")) ? StringDecoder.decode("") : ""));
		request.setAttribute("allowBrowsersToSaveCredentials",
				(AppConfig.getInstance().getBooleanValue("allowBrowsersToSaveCredentials") ? StringDecoder.decode("") : ""));
		
		request.setAttribute("httpProxyHost", AppConfig.getInstance().getStringValue("httpProxyHost", ""));
		request.setAttribute("httpProxyPort", AppConfig.getInstance().getStringValue("httpProxyPort", ""));
		
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), ""));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue(StringDecoder.decode(""), ""));
		
		request.setAttribute("httpProxyUser", AppConfig.getInstance().getStringValue("httpProxyUser", ""));
		request.setAttribute("httpProxyPassword", AppConfig.getInstance().getStringValue("httpProxyPassword", ""));
		
		// Exactly one of the next three attributes is non-empty when the stored action is 0, 1 or
		// 2, for example 2 marks only the third; any other stored value leaves all three empty,
		// and an unset value counts as 0.
		int action = AppConfig.getInstance().getIntValue("harmfulExtAction", 0);
		request.setAttribute(StringDecoder.decode(""), action == 0 ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), action == 1 ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), action == 2 ? StringDecoder.decode("") : "");
		
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), "" + AppConfig.getInstance().getIntValue("pwdExpirationDays", 0));
		// Same limited-license text as showHome, computed from the licType handle() read for this
		// request.
		request.setAttribute(StringDecoder.decode(""), new Boolean(isLimitedLicense(licType)).toString());


		// When OAuth is enabled, the server URL, client id and client secret are put on the
		// request so the form shows the saved values.
		if (OAuthConfig.getInstance().isEnabled()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), OAuthConfig.getInstance().getAuthServerUrl());
			request.setAttribute(StringDecoder.decode(""), OAuthConfig.getInstance().getClientId());
			request.setAttribute(StringDecoder.decode(""), OAuthConfig.getInstance().getClientSecret());
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// Set only when LicBean reports an enterprise or higher license; otherwise the attribute
		// is absent.
		if (LicBean.getInstance().isEntOrHigher()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		dispatchToJsp(StringDecoder.decode(""));
		return;
	}
	

	/**
	 * Entry point for each request: calls super.handle first, sets title and breadcrumbs, reads
	 * the license type once and passes it to each branch that renders a page. Actions are compared
	 * with decoded constants in order, the first match wins, and a missing or unknown action shows
	 * the home page. It returns true on every path.
	 */
	@Override
	public boolean handle()
	{
		super.handle();
		setDeeperPageTitle(StringDecoder.decode(""));
		
		setBreadcrumbs(new String[][] { {"Home", "app" }, {StringDecoder.decode(""), StringDecoder.decode("")} });
		
		// Read once so every routine called below works from the same license type for the whole
		// request.
		int licType = LicBean.getInstance().getLicType();

		String action = request.getParameter(StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), new Integer(licType));
		
		request.setAttribute(StringDecoder.decode(""), licType < 3 ? "" : "");
		
		// License types below 3 get a decoded value here; others get an empty string.
		if (licType < 3) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}

		// Each test checks action for null before equals, so a request without the parameter falls
		// through to showHome with no NullPointerException.
		if (action != null && action.equals(StringDecoder.decode(""))) {
			showSettings(licType);

		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			saveHttpPorts(licType);

		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			saveMailSettings(licType);

		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			saveGeneralSettings(licType);

		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			saveProxySettings(licType);

		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			sendSupportEmail();
			
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			showAccountPage(true);

		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			showAccountPage(false);

		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			// false removes the key from AccessTracker's IP and user lists; the next branch passes
			// true to remove it from UsageTracker.
			removeEntry(false);

		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			removeEntry(true);
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			saveOAuthSettings(licType);
		} else {
			showHome(licType);
		}

		return true;
	}


	/**
	 * Saves the HTTP port settings and shows the settings page again.
	 */
	private void saveHttpPorts(int licType)
	{
		// Becomes true when a port or the FIPS option differs from the stored value; it only picks
		// which message the page shows.
		boolean changed = false;

		// Get the input parameters and check if they change
		String port = request.getParameter("httpPort");
		String port2 = request.getParameter("httpPort2");
		String portSSL = request.getParameter("httpPortSSL");

		// Checkbox parameters count as set when present at all, whatever their value.
		boolean randomPorts = request.getParameter(StringDecoder.decode("")) != null;
		boolean enforceFips = request.getParameter(StringDecoder.decode("")) != null;
		boolean disableLocalhost = request.getParameter("") != null;

		// If the ports specified are not numeric, return error
		if (FileUtil.isNumeric(port) == false || FileUtil.isNumeric(port2) == false || FileUtil.isNumeric(portSSL) == false) {
			// Nothing is stored when a port fails the FileUtil.isNumeric check, so
			// Integer.parseInt below runs only after that check passes.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showSettings(licType);
			return;
		}

		// Check if options did change
		if (AppConfig.getInstance().getLongValue("httpPort") != Integer.parseInt(port)
				|| AppConfig.getInstance().getLongValue("httpPort2") != Integer.parseInt(port2)
				|| AppConfig.getInstance().getLongValue("httpPortSSL") != Integer.parseInt(portSSL)) {

			// The stored long is compared with the parsed int; for example stored 8080 and posted
			// "8081" set changed, while an identical post leaves it false.
			changed = true;
		}

		try {
			// Update the changes
			AppConfig.getInstance().setConfigValue("httpPort", port);
			AppConfig.getInstance().setConfigValue("httpPort2", "" + port2);
			AppConfig.getInstance().setConfigValue("httpPortSSL", "" + portSSL);

			// The same update-or-add pattern as the mail settings, with type code 4 for both
			// flags.
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + randomPorts)) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + randomPorts, (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("", "" + disableLocalhost)) {
				AppConfig.getInstance().addConfigValue("", "" + disableLocalhost, (short) 4);
			}
			
			// The FIPS option is only saved when the OS check does not match
			if (new ServerDetector().isMatchingOs() == false) {
				// A FIPS change counts toward changed only in this branch, since the option is
				// written only when the OS check does not match.
				if (AppConfig.getInstance().getBooleanValue("useFipsCiphers") != enforceFips) {
					changed = true;
				}
				// The three-argument form passes the type code directly and has no add fallback.
				AppConfig.getInstance().setConfigValue("useFipsCiphers", "" + enforceFips, (short) 4);
			}

			// Saving before the restart lets the restarted parts read the new values; the restart
			// is requested whether or not anything changed.
			AppConfig.getInstance().saveConfig();

			// Restart in the background
			new ConfigDrivenScheduler().restartInBackground();

			// changed chooses between two messages only; it has no effect on the save or on the
			// restart.
			if (changed) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				request.setAttribute(StringDecoder.decode(""),
						StringDecoder.decode(""));
			}

			showSettings(licType);
		} catch (InvalidInputException e) {
			// Values set before the exception stay in memory, and neither saveConfig nor the
			// restart runs after it.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}

	/**
	 * Requires isEe(); otherwise an error message is set and the settings page shown. The posted
	 * enable flag is applied first; when enabling, a discovery URL that OpenIdDiscoverer accepts
	 * and a non-blank client id are required, and errors collect in sb. URL, id and secret are
	 * stored and the config saved only when sb stays empty.
	 */
	private void saveOAuthSettings(int licType)
	{
		if (!isEe()) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showSettings(licType);
			return;
		}

		String discoveryUrl = request.getParameter(StringDecoder.decode(""));
		String clientId = request.getParameter(StringDecoder.decode(""));
		String clientSecret = request.getParameter(StringDecoder.decode(""));
		boolean enable = request.getParameter(StringDecoder.decode("")) != null;

		StringBuffer sb = new StringBuffer();
		// The enabled flag changes in memory before validation, so on a failed enable it holds
		// true here even though saveOAuthConfig is not called.
		OAuthConfig.getInstance().setEnabled(enable);
		if (enable) {
			
			if (discoveryUrl == null || discoveryUrl.isEmpty()) {
				sb.append(StringDecoder.decode(""));
			} else {
				try {
					// The discovery result is only logged; what is stored later is the discovery
					// URL itself, not the endpoints it returned.
					OpenIdConfig openIdConfig = new OpenIdDiscoverer().discover(discoveryUrl);
					LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(openIdConfig.getAuthorizationEndpoint()).toString());
					LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(openIdConfig.getUserinfoEndpoint()).toString());
				} catch (VelroniaException e) {
					// Build an error message based on the error code
					String error = StringDecoder.decode("");
					// Known error codes each add their own text; any other code adds nothing
					// beyond the base text and the exception message, and code 1000003 also puts
					// the number itself in the message.
					if (e.getErrorCode() == 0) {
						error += StringDecoder.decode("");
					} else if (e.getErrorCode() == 1000002) {
						error += StringDecoder.decode("");
					} else if (e.getErrorCode() == 1000001) {
						error += StringDecoder.decode("");
						
					} else if (e.getErrorCode() == 1000003) {
						error += StringDecoder.decode("") + e.getErrorCode() + StringDecoder.decode("");

					} else if (e.getErrorCode() == 101) {
						error += StringDecoder.decode("");

					} else if (e.getErrorCode() == 102) {
						error += StringDecoder.decode("");
					}
					
					// Appending here makes sb non-empty, which blocks both storing the values and
					// saving the config below.
					sb.append(StringDecoder.decode("")).append(error).append(e.getMessage()).append(StringDecoder.decode(""));
					
				}
			}
			
			// trim makes a whitespace-only id count as missing; the client secret is not checked.
			if (clientId == null || clientId.trim().length() == 0) {
				sb.append(StringDecoder.decode(""));
			}
			
			if (sb.length() == 0) {
				OAuthConfig.getInstance().setAuthServerUrl(discoveryUrl);
				OAuthConfig.getInstance().setClientId(clientId);
				OAuthConfig.getInstance().setClientSecret(clientSecret);
			} else {
				request.setAttribute(StringDecoder.decode(""), sb.toString());
			}
		}
		
		// Covers both a disable, where nothing else is validated, and an enable that passed every
		// check.
		if (sb.length() == 0) {
			OAuthConfig.getInstance().saveOAuthConfig();
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));			
		}

		showSettings(licType);
	}


	/**
	 * Stores proxy host, port, user and password, applies them through FileUtil.configureProxy
	 * when host and port are usable, saves and shows the settings page.
	 */
	private void saveProxySettings(int licType)
	{
		String proxyHost = request.getParameter("httpProxyHost");
		String proxyPort = request.getParameter("httpProxyPort");

		String proxyUser = request.getParameter("httpProxyUser");
		String proxyPassword = request.getParameter("httpProxyPassword");
		
		if (proxyHost == null) proxyHost = "";
		// A missing or non-numeric port is stored as "", so the stored port is either blank or
		// text that passed FileUtil.isNumeric.
		if (proxyPort == null ||  FileUtil.isNumeric(proxyPort) == false) {
			proxyPort = "";
		}
		
		if (proxyUser == null) proxyUser = "";
		if (proxyPassword == null) proxyPassword = "";

		try {
			// Update configuration
			if (!AppConfig.getInstance().setConfigValue("httpProxyHost", proxyHost)) {
				AppConfig.getInstance().addConfigValue("httpProxyHost", proxyHost, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("httpProxyPort", proxyPort)) {
				// Numeric values are added with type code 2, the same code used for the other
				// numbers in this class.
				AppConfig.getInstance().addConfigValue("httpProxyPort", "" + proxyPort, (short) 2);
			}
			
			if (!AppConfig.getInstance().setConfigValue("httpProxyUser", proxyUser)) {
				AppConfig.getInstance().addConfigValue("httpProxyUser", proxyUser, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("httpProxyPassword", proxyPassword)) {
				AppConfig.getInstance().addConfigValue("httpProxyPassword", proxyPassword, (short) 1);
			}

			// Set up the system configuration
			if (AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 
					&& AppConfig.getInstance().getIntValue("httpProxyPort", 0) > 0) {
				// Called only when the stored host is non-empty and the stored port reads as
				// greater than 0; with either blank, configureProxy is not called at all.
				FileUtil.configureProxy(AppConfig.getInstance().getStringValue("httpProxyHost"), 
						AppConfig.getInstance().getIntValue("httpProxyPort", 0) , -1, "", 
						AppConfig.getInstance().getStringValue("httpProxyUser", ""), 
						AppConfig.getInstance().getStringValue("httpProxyPassword", ""));
			}
			
			// saveConfig runs after configureProxy, so the proxy is applied even if saving then
			// throws.
			AppConfig.getInstance().saveConfig();

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			showSettings(licType);

		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();

		}
	}

	/**
	 * Sends a notification to the admin address at most once per 10 seconds. Example: last send at
	 * 100,000 ms and a request at 105,000 gives a difference of 5,000, below 10,000, so lastResult
	 * is shown again without sending; at 110,000 the difference is 10,000 and a new mail goes out.
	 */
	private synchronized void sendSupportEmail() 
	{
		// Limit messages to at most one every 10 seconds
		if((System.currentTimeMillis() - lastSupportEmailTime) < 10*1000) {
			request.setAttribute(StringDecoder.decode(""), lastResult);
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

		// The time is stored before sending, so a failed attempt also starts a new 10-second
		// window.
		lastSupportEmailTime = System.currentTimeMillis();

		// The client address, from ClientAddressResolver, is logged at level 10000 and also placed
		// in the mail body.
		LoggingFW.log(10000, StringDecoder.decode(""), new StringBuilder(StringDecoder.decode(""))
		.append(ClientAddressResolver.getClientAddress(request)).toString());

		// The stored adminEmail is both the recipient and the third argument to sendMail.
		String toAddress = AppConfig.getInstance().getStringValue("adminEmail");
		try {
			LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(toAddress)
					.append(StringDecoder.decode("")).toString() );
			String subject = StringDecoder.decode("");
			String body = new StringBuilder(StringDecoder.decode("")).append(ClientAddressResolver.getClientAddress(request)).toString();

			EmailSender em = new EmailSender();
			em.sendMail(toAddress, StringDecoder.decode(""), toAddress, "", "", subject, body, null, false, false, true);

			lastResult = new StringBuilder(StringDecoder.decode("")).append(toAddress)
						.append(StringDecoder.decode("")).toString();
			// lastResult is kept so throttled requests get this same message.
			request.setAttribute(StringDecoder.decode(""), lastResult);
			dispatchToJsp(StringDecoder.decode(""));

		} catch (Exception e) {
			// Catching Exception means any send failure still produces a result page; the message
			// with the exception text is kept and repeated for throttled requests.
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			lastResult = new StringBuilder(StringDecoder.decode("")).append(toAddress)
			.append(StringDecoder.decode("")).append(e.getMessage()).toString();
			request.setAttribute(StringDecoder.decode(""), lastResult);
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	/**
	 * Sends the browser to a fixed location; an IOException from sendRedirect is only logged, so
	 * nothing else is sent to the client.
	 */
	private void redirectToHome()
	{
		try {
			response.sendRedirect(StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Saves the general settings and shows the settings page again.
	 */
	private void saveGeneralSettings(int licType)
	{
		// A non-blank value replaces the current user's password; a blank or missing one leaves it
		// unchanged.
		String passwd = request.getParameter(StringDecoder.decode(""));

		// Most flags need the parameter present and equal to a decoded value, while disableCSRF
		// below counts on presence alone.
		boolean ipLocalHost = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean rememberPwd = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean useLdap = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean blockUser = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean useHttpOnly = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean enforceStrongPwd = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean allowLimitedAdmin = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean allowBrowserSavePwd = (request.getParameter("allowBrowsersToSaveCredentials") != null && request.getParameter("allowBrowsersToSaveCredentials").equals(StringDecoder.decode("")));
		boolean disableCSRF = request.getParameter(StringDecoder.decode("")) != null;
		boolean logfiles = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean compressLogFiles = (request.getParameter("") != null && request.getParameter("").equals(StringDecoder.decode("")));
		boolean forceTls1_2 = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean forceNewUsersToChangePwd = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean extraSetting = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean denyAccessFromTor = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));
		boolean allowMappedDrives = (request.getParameter("allowMappedDrives") != null && request.getParameter("allowMappedDrives").equals(StringDecoder.decode("")));
		
		boolean atRestEncryption = (request.getParameter(StringDecoder.decode("")) != null && request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")));

		boolean emptyRecycleBin = request.getParameter(StringDecoder.decode("")) != null 
				&& request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode(""));

		// Used as a flag: non-zero means SecurityManager has changes that must be saved.
		int setAttribute = 0;
		// A missing parameter means 0; a non-numeric one makes Integer.parseInt throw
		// NumberFormatException, which the InvalidInputException handler below does not catch.
		int pwdExpiryDays = request.getParameter(StringDecoder.decode("")) == null ? 0 : Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		
		int harmfulAction = request.getParameter(StringDecoder.decode("")) == null ? 0 : Integer.parseInt(request.getParameter(StringDecoder.decode("")));
		
		// Set only by a password change, and it decides at the end whether to redirect or show the
		// settings page; a user id change does not set it.
		boolean userIdOrPwdModification = false;
		
		
		// Set the new password
		if (passwd != null && passwd.trim().length() > 0) {
			SecurityManager.getInstance().alterPwd(worker.getCurrentUserName(), passwd, "");
			setAttribute = 1;
			userIdOrPwdModification = true;
		}
		
		String newUserId = request.getParameter(StringDecoder.decode(""));
		// equalsIgnoreCase means a change of case alone, such as "Admin" to "admin", does not
		// rename the user.
		if (newUserId != null && !newUserId.equalsIgnoreCase(worker.getCurrentUserName())) {
			SecurityManager.getInstance().alterUserId(worker.getCurrentUserName(), newUserId);
			UserManager.getInstance().alterUserName(worker.getCurrentUserName(), newUserId);
			UserManager.getInstance().save();
			setAttribute = 1;
			// Updating the worker after both managers makes the IP restriction check below use the
			// new name.
			worker.setCurrentUserName(newUserId);
		}

		// Set IP restriction if it changed
		if ((SecurityManager.getInstance().getIPRestriction(worker.getCurrentUserName())
				.equals("localhost") ? true : false) != ipLocalHost) {
			// Runs only when the stored state differs from the checkbox; for example a stored
			// "localhost" with the box unchecked writes "".
			SecurityManager.getInstance().alterIPRestriction(worker.getCurrentUserName(),
					ipLocalHost ? "localhost" : "");
			setAttribute = 1;
		}

		// Save the changes
		if (setAttribute != 0) {
			// SecurityManager is saved before the AppConfig updates, so these changes persist even
			// if an InvalidInputException follows.
			SecurityManager.getInstance().saveConfig();
		}
		
		int serverRestartNeeded = 0;
		// Compares stored values before they are overwritten below, so this test must stay ahead
		// of the setConfigValue calls; only these two options lead to the restart message.
		if (AppConfig.getInstance().getBooleanValue("allowMappedDrives") != allowMappedDrives ||
				AppConfig.getInstance().getBooleanValue("forceTLS1_2") != forceTls1_2) {
			serverRestartNeeded = 1;
		}

		try {
			// Same update-or-add pattern as the other save routines, with type code 4 for each
			// flag.
			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + rememberPwd)) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""),"" + rememberPwd, (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + useLdap)) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + useLdap, (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + useHttpOnly)) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + useHttpOnly, (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + enforceStrongPwd)) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + enforceStrongPwd,
						(short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue(StringDecoder.decode(""), "" + allowLimitedAdmin)) {
				AppConfig.getInstance().addConfigValue(StringDecoder.decode(""), "" + allowLimitedAdmin, (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("allowBrowsersToSaveCredentials", "" + allowBrowserSavePwd)) {
				AppConfig.getInstance().addConfigValue("allowBrowsersToSaveCredentials", "" + allowBrowserSavePwd,
						(short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("disableCsrfPrevention", "" + disableCSRF)) {
				AppConfig.getInstance().addConfigValue("disableCsrfPrevention", "" + disableCSRF, (short) 4);
			}
			
			if (!AppConfig.getInstance().setConfigValue("", "" + logfiles)) {
				AppConfig.getInstance().addConfigValue("", "" + logfiles,
						(short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("", "" + extraSetting)) {
				AppConfig.getInstance().addConfigValue("", "" + extraSetting, (short) 4);
			}

			// From here on the three-argument setConfigValue is used, with type codes and no add
			// fallback.
			AppConfig.getInstance().setConfigValue("denyAccessFromTor", "" + denyAccessFromTor, (short) 4);

			AppConfig.getInstance().setConfigValue("harmfulExtAction", "" + harmfulAction, (short) 2);

			AppConfig.getInstance().setConfigValue("pwdExpirationDays", "" + pwdExpiryDays, (short) 2);

			AppConfig.getInstance().setConfigValue("allowMappedDrives", "" + allowMappedDrives, (short) 4);

			AppConfig.getInstance().setConfigValue("forceNewUsersToChangePwd", "" + forceNewUsersToChangePwd, (short) 4);

			AppConfig.getInstance().setConfigValue("atRestEncryption", "" + atRestEncryption, (short) 4);

			AppConfig.getInstance().setConfigValue("forceTLS1_2", "" + forceTls1_2, (short) 4);

			AppConfig.getInstance().setConfigValue("BlockUserForIncorrectPasswords", "" + blockUser, (short) 4);

			AppConfig.getInstance().setConfigValue("", "" + compressLogFiles, (short) 4);

			// Set or clear bit 128 of the flags
			long l = 0;
			if (emptyRecycleBin) {
				l = BitUtils.setBits(AppConfig.getInstance().getLongValue("flags", 0), 128L);
			} else {
				l = BitUtils.clearBits(AppConfig.getInstance().getLongValue("flags", 0), 128L);
			}
			AppConfig.getInstance().setConfigValue("flags", "" + l, (short) 2);

			// Applies the new values to the running trackers at once; the Tor setting is read back
			// from AppConfig rather than taken from the local variable.
			UsageTracker.setMode(AppConfig.getInstance().getBooleanValue("denyAccessFromTor"));
			AccessTracker.getInstance().setEnabled(blockUser);
			
			// The property gets the inverse of the checkbox, so a posted disableCSRF parameter
			// sets it to "false".
			System.setProperty(StringDecoder.decode(""), "" + (!disableCSRF));
			// Empty when browsers may save credentials, otherwise a decoded value.
			System.setProperty(StringDecoder.decode(""), AppConfig.getInstance()
					.getBooleanValue("allowBrowsersToSaveCredentials") ? "" : StringDecoder.decode(""));
			
			AppConfig.getInstance().saveConfig();

			if (serverRestartNeeded != 0) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			if (atRestEncryption) {
				// Only the singleton lookup runs here; the returned instance is not used.
				ConfigStore.getInstance();
			}

			if (userIdOrPwdModification) {
				// After a password change the browser is redirected instead of the settings page
				// being rendered.
				redirectToHome();
			} else {
				showSettings(licType);
			}

		} catch (InvalidInputException e) {
			// Settings applied before the exception stay in memory, and the SecurityManager
			// changes are already saved.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}
	
	/**
	 * This method removes the selected entry from tracker
	 */
	private void removeEntry(boolean removeFromUsageTracker) 
	{
		// The same key is used for whichever tracker the flag selects.
		String key = request.getParameter("");

		if (removeFromUsageTracker) {
			UsageTracker.getInstance().removeEntry(key);
		} else {
			AccessTracker.getInstance().removeIpEntry(key);
			// The key is removed from both the IP and the user lists, since it may identify
			// either.
			AccessTracker.getInstance().removeUserEntry(key);
		}
		// Always shows the IP view, even when the entry came from the usage tracker or the user
		// list.
		showAccountPage(true);
	}
}
