/*
 * Serves the admin page that sets up an external watchdog monitoring service. handleRequest picks
 * a handler from the action parameter: saving settings, re-testing the connection, or checking
 * service status. Every path ends in buildSettingsPage, which fills request attributes and returns
 * a JSP response. Saving has several steps: test the connection, email a validation code and keep
 * the expected value in the session, compare it on the next submission, then register or
 * unregister through WatchdogClient. All handlers share the request held by RequestHandlerBase,
 * the AppConfig singleton, and a session cache of the monitored server list.
 */
package com.velronia.xeams.webfront.servlet.helper;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.VersionChecker;
import com.velronia.commons.security.AuditLogManager.CrudType;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.watchdog.api.ServerRecord;
import com.velronia.watchdog.api.WatchdogClient;
import com.velronia.xeams.audit.AuditLogManager;
import com.velronia.xeams.bean.WatchdogSummaryBean;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.stagingserver.RelayPermissionChecker;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.util.LicenseManager2;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * One instance handles one request; the request is passed to the base class in the constructor and
 * read by every method.
 */
public class WatchdogSettingsHelper extends RequestHandlerBase {

	/**
	 * Session attribute name for the cached server list, also used as the section key in every
	 * audit log entry written when settings are saved.
	 */
	private static final String WATCHDOG_KEY = ""; 


	/**
	 * When proceedWithRequest is true the form is redisplayed from the submitted parameters, so a
	 * failed submission keeps the user's input. When false it is filled from saved configuration.
	 * Both paths then apply the license check, load server summaries and choose the JSP target.
	 */
	private HandlerResponse buildSettingsPage(boolean proceedWithRequest) {

		if (proceedWithRequest) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + request.getParameter(StringDecoder.decode("")));

			restoreFormValues();
			// Each checkbox attribute depends only on whether its parameter was submitted;
			// browsers omit unticked boxes, so a missing parameter yields an empty attribute and
			// the box renders unticked.
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) == null ? "" : StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) == null ? "" : StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) == null ? "" : StringDecoder.decode(""));
			request.setAttribute("", request.getParameter("") == null ? "" : StringDecoder.decode(""));
		} else {
			// Flag 131072 is the one saveWatchdogSettings writes from the enable checkbox.
			request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().isConfigFlagUp(131072L) ? StringDecoder.decode("") : ""); 
			// The three sub-option flags are shown from config only while the service is enabled;
			// otherwise they get fixed values whatever was saved.
			if (AppConfig.getInstance().isConfigFlagUp(131072L)) {
				request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().isConfigFlagUp(262144L) ? StringDecoder.decode("") : ""); 
				request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().isConfigFlagUp(524288L) ? StringDecoder.decode("") : ""); 
				request.setAttribute("", AppConfig.getInstance().isConfigFlagUp(1048576L) ? StringDecoder.decode("") : ""); 
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute("", StringDecoder.decode(""));

			}

			// get host name (fqdn)
			String fqname = AppConfig.getInstance().getWatchDogServiceFqdn();
			// Host name fallback order: saved watchdog FQDN, then the SMTP HELO value, then
			// VersionChecker's result, and finally an empty string if that call throws.
			if (fqname == null || fqname.trim().isEmpty()) {
				fqname = AppConfig.getInstance().getSmtpHeloCommand();
			}

			if (fqname == null || fqname.trim().isEmpty()) {
				// If not manually entered, look up a host name
				try {
					fqname = VersionChecker.getInstance().getDownloadUrl();
				} catch (VelroniaException e) {
					fqname = "";
				}
			}

			request.setAttribute(StringDecoder.decode(""), fqname);
			request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getWatchDogServiceNotificationEmail() == null ? "" : AppConfig.getInstance().getWatchDogServiceNotificationEmail());
		}

		// Unless the system property equals the expected value, a missing valid license marks the
		// page as not licensed; handleSettingsRequest applies the same test before acting.
		if (!System.getProperty("", "").equals(StringDecoder.decode(""))) {
			if (!LicenseManager2.getInstance().hasValidLicense()) {
				request.setAttribute(StringDecoder.decode(""), com.velronia.xeams.contract.ContractInfo.NOT_LICENSED);
			}
		}

		loadWatchdogSummaries();

		HandlerResponse r = new HandlerResponse(request);
		r.setPage(StringDecoder.decode("")); 
		r.responseType = HandlerResponse.HandlerResponseType.JSP_FILE;
		// A target set earlier in the request overrides the default target.
		if (request.getAttribute(StringDecoder.decode("")) == null) {
			r.useDefaultTarget = true;
		} else {
			r.target = (String) request.getAttribute(StringDecoder.decode(""));
		}
		return r;
	}


	/**
	 * Get the list of servers in the Watchdog and load it to a session variable
	 * This session variable will be reloaded periodically (next 10 minutes)
	 */
	private void loadWatchdogSummaries() {
		// No report key means the server is not registered, and a cleared enable flag means
		// monitoring is off; either way no summary attribute is set.
		String key = AppConfig.getInstance().getWatchDogServiceReportKey();
		if (key == null || key.isEmpty()) {
			return;
		}
		if (!AppConfig.getInstance().isConfigFlagUp(131072L)) {
			return;
		}

		WatchdogClient wc = new WatchdogClient();

		try {
			List<ServerRecord> ld = (List<ServerRecord>) request.getSession().getAttribute(WATCHDOG_KEY);
			// A missing timestamp counts as 0, which is always older than the cutoff and forces a
			// fetch.
			long lastUpdate = request.getSession().getAttribute("") == null ? 0l : (Long) request.getSession().getAttribute(""); 

			// The cutoff is 1000 * 60 * 10 = 600000 ms, so a list older than ten minutes, or no
			// cached list, triggers a new call to the service.
			if (ld == null || lastUpdate < System.currentTimeMillis() - 1000 * 60 * 10) { // get new list every 10 minutes
				ld = wc.getServerReports(key);
				request.getSession().setAttribute(WATCHDOG_KEY, ld);
			}

			List<WatchdogSummaryBean> wdl = new ArrayList<WatchdogSummaryBean>();
			// A record that fails conversion is logged and skipped, so one bad record does not
			// drop the rest of the list.
			for (ServerRecord sr: ld) {
				try {
					wdl.add(new WatchdogSummaryBean(sr));
				} catch (InvalidInputException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); 
				}
			}
			request.setAttribute(StringDecoder.decode(""), wdl);


		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); 
		}


	}


	/**
	 * Appends a reason to sb and returns false at the first failing check; returns true when both
	 * tests pass or neither is requested. The FQDN falls back to config only when the parameter is
	 * absent; an empty submitted value is used as it is.
	 */
	private boolean testWatchdogConnection (StringBuffer sb, boolean testSmtp, boolean testWeb) {

		WatchdogClient wc = new WatchdogClient();
		String fqdn = request.getParameter(StringDecoder.decode(""));

		if (fqdn == null) {
			fqdn = AppConfig.getInstance().getWatchDogServiceFqdn();
			if (fqdn == null || fqdn.trim().length() == 0) {
				sb.append(StringDecoder.decode(""));
				return false;
			}
		}

		
		if (testSmtp) {
			// check port
			int port = 25;
			// The SMTP check needs the staging server to use port 25 and stops before contacting
			// the service otherwise.
			if (!StagingServerConfig.getInstance().usesPort25()) {
				sb.append(StringDecoder.decode(""));
				return false;
			}

			// host name
			String mailDomain = "" + RelayPermissionChecker.getInstance().getPrimaryDomain();

			try {
				StringBuffer sbx = new StringBuffer();
				// The client's details collect in sbx and are copied into sb only on failure.
				if (!wc.testServer(sbx, fqdn, mailDomain, port, WatchdogClient.WatchdogServerType.wst_XeamsSmtp)) {
					sb.append(StringDecoder.decode("") + sbx.toString());
					return false;
				}
				
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); 
				sb.append(StringDecoder.decode("")); 
				return false;
			}
		}

		if (testWeb) {

			StringBuffer sbx = new StringBuffer();
			// appendWebServerUrl writes the URL into sbx and returns the port it picked; here the
			// client writes into the caller's buffer directly.
			int port = appendWebServerUrl(fqdn, sbx);

			try {
				if (!wc.testServer(sb, fqdn, sbx.toString(), port, WatchdogClient.WatchdogServerType.wst_XeamsWeb)) {
					return false;
				}
			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); 
				sb.append(StringDecoder.decode("")); 
				return false;
			}
		}

		return true;
	}


	/**
	 * Uses the saved key and FQDN rather than request parameters, and always rebuilds the page
	 * from saved config.
	 */
	private HandlerResponse checkWatchdogService() {
		// Check with the Watchdog server
		WatchdogClient wc = new WatchdogClient();
		String key = AppConfig.getInstance().getWatchDogServiceReportKey();
		String fqdn  = AppConfig.getInstance().getWatchDogServiceFqdn();

		StringBuffer resp = new StringBuffer();

		try {
			if (wc.checkStatus(key, fqdn, resp)) {
				String s2;

				// The success text depends on the flag saveWatchdogSettings writes from the
				// silent-mode checkbox.
				if (AppConfig.getInstance().isConfigFlagUp(1048576L)) {
					s2 = StringDecoder.decode("") + AppConfig.getInstance().getWatchDogServiceNotificationEmail(); 
				} else {
					s2 = StringDecoder.decode("") + AppConfig.getInstance().getWatchDogServiceNotificationEmail(); 
				}
				setSuccessMessage(StringDecoder.decode("") + s2); 
			} else {
				setErrorMessage(resp.toString());
			}
		} catch (VelroniaException e) {
			setErrorMessage(StringDecoder.decode("") + e.getMessage()); 
		}
		
		return buildSettingsPage(false);
	}


	/**
	 * Compares the saved enable flag with the submitted checkboxes. Example: monitoring off,
	 * enable and SMTP ticked, no code: the connection test runs, an email sends a code and the
	 * form is redisplayed. The next submission carries the code, which is compared with the
	 * session value; on a match the settings are saved.
	 */
	private HandlerResponse handleSettingsRequest() {
		String manuallyEdited = System.getProperty("", "");
		if (!manuallyEdited.equals(StringDecoder.decode(""))) {
			if (!LicenseManager2.getInstance().hasValidLicense()) {
				return buildSettingsPage(false);
			}
		}

		// Determine what action should be taken
		boolean validateEmails = true;
		boolean sendValidationCode = request.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean watchdogEnabled = AppConfig.getInstance().isConfigFlagUp(131072L);
		boolean enableB = request.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean monitorSmtpB = request.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean monitorWebB = request.getParameter(StringDecoder.decode("")) == null ? false : true;
		boolean silentModeB = request.getParameter("") == null ? false : true;

		// The first three branches return at once; the fourth returns only when the connection
		// test fails and otherwise falls through to the code and email steps.
		if (!watchdogEnabled && !enableB) { // watchdog is off and stays off
			setSuccessMessage(StringDecoder.decode("")); 
			return buildSettingsPage(false);
		} else if (!watchdogEnabled && enableB && !monitorSmtpB && !monitorWebB) {
			// nothing selected to monitor
			setErrorMessage(StringDecoder.decode("")); 
			return buildSettingsPage(true);
		} else if (watchdogEnabled && !enableB) { // unticked, disable
			saveWatchdogSettings(enableB, monitorSmtpB, monitorWebB, silentModeB);
			return buildSettingsPage(false);
		} else if (!watchdogEnabled && enableB && (!sendValidationCode)) {
			// Test connection first
			StringBuffer errors = new StringBuffer(); 
			if (!testWatchdogConnection(errors, monitorSmtpB, monitorWebB)) {
				setErrorMessage(errors.toString());
				return buildSettingsPage(true);
			}
		}


		// Validate the validation code if given
		String genCode = null;
		if (sendValidationCode) {
			// The expected code is stored in the session by the email step below; without it that
			// step has not run in this session.
			genCode = (String) request.getSession().getAttribute(StringDecoder.decode("")); 
			if (genCode == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				setErrorMessage(StringDecoder.decode("")); 
				return buildSettingsPage(false);
			}

			if (genCode.equals(request.getParameter(StringDecoder.decode("")))) {
				validateEmails = false;
			} else {
				setErrorMessage(StringDecoder.decode("")); 
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
				return buildSettingsPage(true);
			}
		}


		// Validate the submitted emails
		String wdemails = request.getParameter(StringDecoder.decode(""));
		// Emails are checked only when enabling and the submitted address differs from the saved
		// one. Resubmitting the saved address skips the code step and saves directly.
		if (validateEmails && enableB && (wdemails == null || !wdemails.equals(AppConfig.getInstance().getWatchDogServiceNotificationEmail()))) {

			if (wdemails == null || wdemails.trim().length() == 0) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
				return buildSettingsPage(true);
			}

			WatchdogClient wc = new WatchdogClient();
			try {
				List<String> emailList = TGlob.csvToList(wdemails);
				int maxEmails = 1;
				// Going over maxEmails only sets an attribute; every address is still checked and
				// sent a code.
				if (emailList.size() > maxEmails) {
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
				}

				int totalEmail = 0;
				for(String e: emailList) {
					e = e.trim();
					if (!EmailAddressUtil.isValidEmail(e)) {
						request.setAttribute(StringDecoder.decode(""), e + StringDecoder.decode("")); 
						return buildSettingsPage(true);
					}

					// A non-integer reply adds nothing. Example: replies "12" and "30" store "42"
					// as the expected code.
					String s = wc.sendValidationCode(e);
					if (TGlob.isValidInteger(s)) {
						totalEmail += Integer.parseInt(s);
					}
				}

				// the sum of the returned values is the code the user has to enter
				String s = "" + totalEmail;
				request.getSession().setAttribute(StringDecoder.decode(""), s); 
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("")); 
				return buildSettingsPage(true);

			} catch (VelroniaException e) {
				// A client failure clears the message attribute and redisplays the submitted form.
				request.setAttribute(StringDecoder.decode(""), ""); 
				return buildSettingsPage(true);
			}
		}

		saveWatchdogSettings(enableB, monitorSmtpB, monitorWebB, silentModeB);
		return buildSettingsPage(false);

	}


	/**
	 * An invalid FQDN sets an error and saves nothing. A client exception returns before any flag
	 * is written, so the config keeps its old state. Audit entries are written before the setters
	 * so they can compare old config values with the new ones.
	 */
	private void saveWatchdogSettings(boolean enable, boolean monitorSmtp, boolean monitorWeb, boolean silentMode) {
		// save data from form to config file

		String senderEmail = request.getParameter(StringDecoder.decode(""));
		String fqdn = request.getParameter(StringDecoder.decode(""));

		// Validate the FQDN 
		WatchdogClient wc = new WatchdogClient();
		if (!wc.isValidFqdn(fqdn)) {
			setErrorMessage(StringDecoder.decode(""));
			return;
		}


		if (enable) {
			try {
				// Register with the Watchdog service and keep the returned key
				String key = wc.register(
						LicenseManager2.getInstance().getLicenseKey(),
						LicenseManager2.getInstance().getLicenseeName(),
						AppConfig.getInstance().getAdminEmail(),
						senderEmail,
						0);

				// The key returned by registration is what loadWatchdogSummaries and
				// checkWatchdogService later use.
				AppConfig.getInstance().setWatchDogServiceReportKey(key);
				AppConfig.getInstance().setWatchdogServiceLastUpdate(System.currentTimeMillis());

				String host = NetworkUtils.getHostName3();

				// test smtp
				if (monitorSmtp) {
					String sender = "" + StagingServerConfig.getInstance().getAdminDomain();

					// A failed addServer is only logged, and the settings are still saved. The
					// negated silent-mode value is passed to the client.
					if (wc.addServer(StringDecoder.decode("") + host, fqdn, 25, sender, WatchdogClient.WatchdogServerType.wst_XeamsSmtp, key, !silentMode)) {
						LoggingFW.log(20000, this, StringDecoder.decode(""));
					} else {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					}
				}

				// test web
				if (monitorWeb) {
					StringBuffer sbx = new StringBuffer();
					int port = appendWebServerUrl(fqdn, sbx);

					if (wc.addServer(StringDecoder.decode("") + host, fqdn, port, sbx.toString(), WatchdogClient.WatchdogServerType.wst_XeamsWeb, key, !silentMode)) {
						LoggingFW.log(20000, this, StringDecoder.decode(""));
					} else {
						LoggingFW.log(40000, this, StringDecoder.decode(""));
					}
				}	


			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); 
				setErrorMessage(StringDecoder.decode("")); 
				return;
			}
		} else {
			String key = AppConfig.getInstance().getWatchDogServiceReportKey();
			// With no stored key there is nothing to unregister. If unregister returns false the
			// key is kept, but the disabled state is still saved.
			if (key != null && key.length() > 0) {
				try {
					if (wc.unregister(key)) {
						AppConfig.getInstance().setWatchDogServiceReportKey(""); 
						LoggingFW.log(20000, this, StringDecoder.decode("")); 
					} else {
						LoggingFW.log(30000, this, StringDecoder.decode("")); 
					}
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage()); 
					setErrorMessage(StringDecoder.decode("")); 
					return;
				}
			}
		}
		
		setSuccessMessage(StringDecoder.decode("")); 
		
		// These calls must run before the setConfigFlag calls below; afterwards old and new values
		// would match.
		long logTime = AuditLogManager.getInstance().getRetentionPeriod();
		AuditLogManager.getInstance().logBooleanChange(1, logTime, request, CrudType.UPDATE, WATCHDOG_KEY, "", StringDecoder.decode("") , AppConfig.getInstance().isConfigFlagUp(131072L), enable);
		AuditLogManager.getInstance().logBooleanChange(1, logTime, request, CrudType.UPDATE, WATCHDOG_KEY, "", StringDecoder.decode("") , AppConfig.getInstance().isConfigFlagUp(262144L), monitorSmtp);
		AuditLogManager.getInstance().logBooleanChange(1, logTime, request, CrudType.UPDATE, WATCHDOG_KEY, "", StringDecoder.decode("") , AppConfig.getInstance().isConfigFlagUp(524288L), monitorWeb);
		AuditLogManager.getInstance().logBooleanChange(1, logTime, request, CrudType.UPDATE, WATCHDOG_KEY, "", StringDecoder.decode("") , AppConfig.getInstance().isConfigFlagUp(1048576L), silentMode);
		AuditLogManager.getInstance().logChange(1, logTime, request, CrudType.UPDATE, WATCHDOG_KEY, "", StringDecoder.decode("") , AppConfig.getInstance().getWatchDogServiceFqdn(), fqdn);
		AuditLogManager.getInstance().logChange(1, logTime, request, CrudType.UPDATE, WATCHDOG_KEY, "", StringDecoder.decode("") , AppConfig.getInstance().getWatchDogServiceNotificationEmail(), senderEmail);
		
		AppConfig.getInstance().setConfigFlag(131072L, enable);
		AppConfig.getInstance().setConfigFlag(262144L, monitorSmtp);
		AppConfig.getInstance().setConfigFlag(524288L, monitorWeb);
		AppConfig.getInstance().setConfigFlag(1048576L, silentMode);
		AppConfig.getInstance().setWatchDogServiceFqdn(fqdn);
		AppConfig.getInstance().setWatchDogServiceNotificationEmail(senderEmail);
		// Only this call persists the values set above.
		AppConfig.getInstance().saveConfig();
	}


	@Override
	public HandlerResponse handleRequest() {
		// A missing or unmatched action shows the page from saved config.
		String action = request.getParameter(""); 

		if (action != null && action.equals("") ) { 
			return handleSettingsRequest();
		} else if (action != null && action.equals("") ) { 
			return runStagingCheck ();
		} else if (action != null && action.equals("") ) { 
			return checkWatchdogService ();
		}

		return buildSettingsPage(false);
	}


	/**
	 * Re-runs the connection test for the saved SMTP and web flags and always shows the page from
	 * saved config.
	 */
	private HandlerResponse runStagingCheck () {
		StringBuffer errors = new StringBuffer(); 
		if (testWatchdogConnection(errors, AppConfig.getInstance().isConfigFlagUp(262144L), AppConfig.getInstance().isConfigFlagUp(524288L))) {
			setSuccessMessage(StringDecoder.decode("")); 
		} else {
			setErrorMessage(StringDecoder.decode("") + errors.toString()); 
		}

		return buildSettingsPage(false);
	}



	/**
	 * Tries the secure web port first, then the two plain web ports, changing the prefix at each
	 * fallback. Ports 80 and 443 are left out of the URL. Example: secure port 0 and web port 8080
	 * give port 8080 with "8080" appended. If all three are non-positive, the last value is
	 * returned as it is.
	 */
	private int appendWebServerUrl(String domain, StringBuffer sbx) {

		String prefix = StringDecoder.decode("");

		int port = AppConfig.getInstance().getSecureWebServerPort();
		if (port <= 0) {
			port = AppConfig.getInstance().getWebServerPort();
			prefix = StringDecoder.decode("");
		}
		if (port <= 0) {
			port = AppConfig.getInstance().getWebServerPort2();
			prefix = StringDecoder.decode("");
		}

		// skip the port if it is 80 or 443
		String pport = port == 80 || port == 443 ? "" : "" + port;

		String url = prefix + domain + pport + "";
		sbx.append(url);


		return port;
	}

	public WatchdogSettingsHelper(HttpServletRequest request) {
		super(request);
	}

}
