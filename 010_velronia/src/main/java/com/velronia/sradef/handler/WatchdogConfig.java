package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.ProductConfig;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.WatchdogConfigAdapter;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.watchdog.api.WatchdogReportEntry;
import com.velronia.watchdog.api.WatchdogApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public abstract class WatchdogConfig extends PageHandler {
	
	private static final String DEFAULT_VALUE = "";
	private static final String SESSION_KEY = "";

	/**********************************************************************************************
	 * Displays the Watchdog settings page
	 * 
	 * @param redisplay	If true then also fills in the GUI with the last values user just clicked in the browser 
	 */
	protected void displayWatchdogConfig(boolean redisplay) {
		if (redisplay) {
			LoggingFW.log(10000, this, StringDecoder.decode("") + request.getParameter(""));
			forwardParams(request, response);
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) != null ? StringDecoder.decode("") : "");
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) != null ? StringDecoder.decode("") : "");
			request.setAttribute(StringDecoder.decode(""), request.getParameter(StringDecoder.decode("")) != null ? StringDecoder.decode("") : "");
			request.setAttribute("", request.getParameter("") != null ? StringDecoder.decode("") : "");
		} else {
			WatchdogConfigAdapter adapter = new WatchdogConfigAdapter();
			request.setAttribute(StringDecoder.decode(""), adapter.isEnabled() ? StringDecoder.decode("") : "");
			String fqdn = adapter.getFqdn();
			if (fqdn == null || fqdn.trim().isEmpty()) {
				fqdn = getPreferredHostName();
			}
				
			//Let us populate the GUI from the current settings
			request.setAttribute("", adapter.isBoundary() ? StringDecoder.decode("") : "");
			request.setAttribute("", fqdn);
			request.setAttribute("", adapter.getNotificationEmail());
		}
		
		fetchReportSummary();
		dispatchToJsp(getJspFileName());
	}

	protected void fetchReportSummary() {
		//We need to populate watchdog report summary
		WatchdogConfigAdapter adapter = new WatchdogConfigAdapter();
		if (adapter.getReportKey() == null || adapter.getReportKey().trim().length() == 0) {
			return;
		}
		
		if (adapter.isEnabled() == false) {
			return;
		}
		
		WatchdogApiClient watchdog = new WatchdogApiClient();
		List<WatchdogReportEntry> report = null;
		try {
			
			//We will only fetch the remote report if report is null i.e. first time in the session
			//OR last time we fetched the report was more than 10 minutes ago
			report = (List<WatchdogReportEntry>) request.getSession().getAttribute(SESSION_KEY);
			long lastDataAcquisitionTime = request.getSession().getAttribute("") == null ? 0 : (long)request.getSession().getAttribute("");
			if (report == null || (lastDataAcquisitionTime < (System.currentTimeMillis() - (10*60_000)))) {
				report = watchdog.fetchReport(adapter.getReportKey());
				request.getSession().setAttribute(SESSION_KEY, report);
			}
			List<Object> summary = new ArrayList<Object>();
			for (WatchdogReportEntry e : report) {
				summary.add(e.getSummary());
			}
			
			request.setAttribute(StringDecoder.decode(""), summary);
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			return;
		}
	}

	protected abstract long getSupportExpiration();

	protected String getJspFileName() {
		return StringDecoder.decode("");
	}

	protected abstract String getCompanyName();

	protected abstract String getSerialNumber();

	protected abstract String getFriendlyName();

	protected static final String CONNECTION_ERROR = "";

	protected void setupWorker() {
	}

	@Override
	public boolean handle() {
		setupWorker();
		String harvester = request.getParameter(StringDecoder.decode(""));
		if (harvester != null && harvester.equals("")) {
			// Apply the updated settings
			handleSubmit();
		} else if (harvester != null && harvester.equals("")) {
			// Test Connection
			testConnection();
		} else if (harvester != null && harvester.equals("")) {
			verifyReportKey();
		} else {
			displayWatchdogConfig(false);
		}
		return false;
	}

	private void verifyReportKey() {

		WatchdogApiClient client = new WatchdogApiClient();

		WatchdogConfigAdapter w = new WatchdogConfigAdapter();
		boolean status;
		String reportKey = w.getReportKey();
		String fqdnToVerify = w.getFqdn();
		StringBuffer errMsg = new StringBuffer();
		try {
			status = client.verifyReportKey(reportKey, fqdnToVerify, errMsg);
			if (status) {
				String disposition = w.isBoundary() ? StringDecoder.decode("") + w.getNotificationEmail() : StringDecoder.decode("") + w.getNotificationEmail();
				setInfoMsg(StringDecoder.decode("") + disposition);
			} else {
				setErrorMsg(errMsg.toString());
			}
		} catch (VelroniaException e) {
			setErrorMsg(StringDecoder.decode("") + e.getMessage());
		}
		displayWatchdogConfig(false);
	}

	protected abstract WatchdogApiClient.WatchdogServerType getServerType();
	
	
	/**********************************************************************************************
	 * Returns the preferred host name, or an empty string if it cannot be determined
	 */
	protected String getPreferredHostName() {
		try {
			return ProductConfig.getInstance().getProductId();
		} catch (VelroniaException e) {
		}
		return "";
	}

	private boolean validateConnection(StringBuffer buf, String fqdnToTest) {

		WatchdogApiClient client = new WatchdogApiClient();
		StringBuffer suffix = new StringBuffer();
		
		int port = resolvePort(fqdnToTest, suffix);

		try {
			
			if (client.testConnection(buf, fqdnToTest, suffix.toString(), port, getServerType())) {
				return true;
			} else {
				return false;
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			buf.append(StringDecoder.decode(""));
			return false;
		}
	}

	/**********************************************************************************************
	 * Tests the connection on the saved fqdn
	 */
	private void testConnection() {
		//Get the fqdn from the saved settings
		WatchdogConfigAdapter w = new WatchdogConfigAdapter();
		String fqdnToTest = w.getFqdn();
		StringBuffer buf = new StringBuffer();
		if (validateConnection(buf, fqdnToTest)) {
			if (buf.length() > 0) {
				setErrorMsg(StringDecoder.decode("") + buf.toString());
			} else {
				setInfoMsg(StringDecoder.decode(""));
			}
		} else {
			setErrorMsg(StringDecoder.decode("") + buf.toString());
		}
		displayWatchdogConfig(false);
	}
	
	private int resolvePort(String fqdn, StringBuffer msg) {
		String prefix = StringDecoder.decode("");
		int port = 0;;
		
		port = AppConfig.getInstance().getIntValue("", 0);
		if (port <= 0) {
			//Fall back to the next configured port
			port = AppConfig.getInstance().getIntValue("", 0);
			prefix = StringDecoder.decode("");
		}
		
		if (port <= 0) {
			//Fall back to the last configured port
			port = AppConfig.getInstance().getIntValue("", 0);
			prefix = StringDecoder.decode("");
		}

		//Omit the port from the url when it is a default http or https port
		String suffix = (port == 80 || port == 443) ? "" : StringDecoder.decode("") + port;
		fqdn = prefix + fqdn + suffix + "";

		msg.append(fqdn);
		return port;
	}

	private void applySettings(boolean watchdogEnabled, boolean enableSwitch) {

		String toEmail = request.getParameter("");
		String fqdn = request.getParameter("");

		String reportKey = null;
		WatchdogApiClient api = new WatchdogApiClient();
		
		if (api.isValidFqdn(fqdn) == false) {
			setErrorMsg(StringDecoder.decode(""));
			return;
		}

		WatchdogConfigAdapter watchdogConfig = new WatchdogConfigAdapter();
		if (watchdogEnabled) {
			// Register access key
			try {
				reportKey = api.registerAccessKey(getCompanyName(), getSerialNumber(), AppConfig.getInstance().getStringValue(""), toEmail, getSupportExpiration());
				watchdogConfig.setReportKey(reportKey);
				watchdogConfig.setLastVerificationDate(System.currentTimeMillis());

				// Register
				StringBuffer suffix = new StringBuffer();
				int port = resolvePort(fqdn, suffix);
				watchdogConfig.setPort(port);
				boolean registered = api.registerServer(getFriendlyName(), fqdn, port, suffix.toString(), getServerType(), reportKey, !enableSwitch);

				if (registered) {
					LoggingFW.log(20000, this, StringDecoder.decode(""));
				} else {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
				}

			} catch (VelroniaException e) {
				LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
				setErrorMsg(StringDecoder.decode(""));
				return;
			}
		} else {
			// check if user is changing the flag from enabled to disabled
			String oldKey = watchdogConfig.getReportKey();
			if (oldKey != null && oldKey.length() > 0) {
				// Disable remotely
				try {
					if (api.disableReportKey(oldKey)) {
						watchdogConfig.setReportKey("");
						LoggingFW.log(20000, this, StringDecoder.decode(""));
					} else {
						LoggingFW.log(30000, this, StringDecoder.decode(""));
					}
				} catch (VelroniaException e) {
					LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
					setErrorMsg(StringDecoder.decode(""));
					return;
				}
			}
		}
		setInfoMsg(StringDecoder.decode(""));

		// Saving settings
		watchdogConfig.setEnabled(watchdogEnabled);
		watchdogConfig.setBoundary(enableSwitch);
		watchdogConfig.setFqdn(fqdn);
		watchdogConfig.setNotificationEmail(toEmail);

		watchdogConfig.save();
	}

	protected abstract boolean isWatchdogAllowed();
	
	protected void setErrorMsg(String msg) {
		request.setAttribute("", msg);
	}

	protected void setInfoMsg(String msg) {
		request.setAttribute(StringDecoder.decode(""), msg);
	}

	private void handleSubmit() {
		
		if (isWatchdogAllowed() == false) {
			displayWatchdogConfig(false);
			return;
		}
		
		WatchdogConfigAdapter w = new WatchdogConfigAdapter();
		String atVerify = request.getParameter(StringDecoder.decode(""));
		boolean watchdogAccountEnabled = w.isEnabled();
		boolean watchdogEnabled = request.getParameter(StringDecoder.decode("")) != null;
		boolean enableSwitch = request.getParameter("") != null;
		String fqdn = request.getParameter("");

		// Watchdog stays disabled, nothing to do
		if (watchdogAccountEnabled == false && watchdogEnabled == false) {
			setInfoMsg(StringDecoder.decode(""));
			displayWatchdogConfig(false);
			return;
		}

		// Watchdog is being disabled, apply the new settings
		if (watchdogAccountEnabled == true && watchdogEnabled == false) {
			applySettings(watchdogEnabled, enableSwitch);
			displayWatchdogConfig(false);
			return;
		}

		if (watchdogAccountEnabled == false && watchdogEnabled == true && atVerify == null) {
			// We are changing it from OFF to ON. In that case, we test the connection first.
			StringBuffer errMsg = new StringBuffer();
			if (validateConnection(errMsg, fqdn) == false) {
				// Connection did not succeed with this website
				setErrorMsg(errMsg.toString());
				displayWatchdogConfig(true);
				return;
			}

		}

		boolean notVerified = true;
		if (atVerify != null) {
			// Verify the verification key
			String verifyKey = (String) request.getSession().getAttribute(StringDecoder.decode(""));
			if (verifyKey == null) {
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				setErrorMsg(StringDecoder.decode(""));
				displayWatchdogConfig(false);
				return;
			} else if (verifyKey.equals(request.getParameter(StringDecoder.decode("")))) {
				// Verified
				notVerified = false;
			} else {
				// Verification failed
				setErrorMsg(StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				displayWatchdogConfig(true);
				return;
			}
		}

		String toEmail = request.getParameter("");

		// A changed notification address has to be verified first
		if (notVerified == true && watchdogEnabled == true) {
			// If watchdog is enabled and the email address is not same as the original email address,
			// then send a verification email every time user clicks on the button
			if (toEmail == null || toEmail.equals(w.getNotificationEmail()) == false) {
				// Validate the email address format
				if (toEmail == null || toEmail.trim().length() == 0) {
					request.setAttribute("", StringDecoder.decode(""));
					displayWatchdogConfig(true);
					return;
				}

				// Now, validate if everyone in the email addresses (CSV) are valid properly.
				WatchdogApiClient watchdog = new WatchdogApiClient();
				try {
					List<String> emailAddresses = FileUtil.splitCsv(toEmail);

					if (emailAddresses.size() > 1) {
						request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
					}

					int codeConcatenated = 0;
					Iterator<String> it = emailAddresses.iterator();
					while (it.hasNext()) {
						String e = it.next();
						e = e.trim();
						boolean valid = Mailer.isValidEmailAddress(e);
						if (!valid) {
							request.setAttribute("", e + StringDecoder.decode(""));
							displayWatchdogConfig(true);
							return;
						} else {
							// We will concatenate all the numbers as this number will be needed to verify
							// if ALL of the verification code is entered
							String code = watchdog.sendVerificationCode(e);
							if (FileUtil.isNumeric(code)) {
								codeConcatenated += Integer.parseInt(code);
							}
						}
					}

					StringBuffer tmp = new StringBuffer();
					tmp.append("").append(codeConcatenated);

					String verificationCode =  tmp.toString();
					request.getSession().setAttribute(StringDecoder.decode(""), verificationCode);
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

				} catch (VelroniaException e1) {
					request.setAttribute("", "");
				}
				displayWatchdogConfig(true);

				return;
			}
		}
		applySettings(watchdogEnabled, enableSwitch);
		displayWatchdogConfig(false);
	}
}
