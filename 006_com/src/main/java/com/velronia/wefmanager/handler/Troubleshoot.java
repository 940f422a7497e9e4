/*
 * Builds one diagnostics page from four checks that handle runs in a fixed order: version update,
 * reachability of three configured ports from a discovery host, a mail server connection test, and
 * local firewall status. Each check writes its outcome as request attributes, and handle
 * dispatches to a single view once all of them have run. A command parameter can first ask the
 * firewall manager to open the configured ports, so the later port and firewall checks see that
 * change. Each check has an early branch, taken when a given request parameter is present, that
 * stores placeholder values without contacting any service.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.util.VersionManager;
import com.velronia.wefmanager.util.IntegerListConfig;
import com.velronia.wefmanager.util.firewall.FirewallManager;

import java.util.List;

import unnamed.StringDecoder;

/**
 * This class is responsible for verifying that client port that is open on our
 * server is accessible to the client.

 */
public class Troubleshoot extends SynaManHandler {

	private void loadStatusAttributes() {
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}

		// Codes 100, 1 and 200 set this attribute to a decoded value, and any other code sets it
		// to an empty string.
		int firewallStatus = FirewallManager.getInstance().checkFirewallEnabled();
		
		if (firewallStatus != 100 && firewallStatus != 1 && firewallStatus != 200) {
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		String s = StringDecoder.decode("");
		StringBuffer status = new StringBuffer();

		// Per-port firewall details are gathered only when the check returns 1. s starts with one
		// decoded value and is replaced each time appendStatus reports a failing port, so one
		// failing port among the three is enough to change it.
		if (firewallStatus == 1) {
			if (!appendStatus(status, AppConfig.getInstance().getIntValue("", -1))) {
				s = StringDecoder.decode("");
			}

			if (!appendStatus(status, AppConfig.getInstance().getIntValue("", -1))) {
				s = StringDecoder.decode("");
			}

			if (!appendStatus(status, AppConfig.getInstance().getIntValue("", -1))) {
				s = StringDecoder.decode("");
			}
		}
		
		request.setAttribute(StringDecoder.decode(""), s);
		request.setAttribute(StringDecoder.decode(""), status);
	}

	private boolean checkVersionUpdate() {
		if (request.getParameter(StringDecoder.decode("")) != null){
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}

		try {
			// The version check runs only when the skip parameter is absent. It returns false only
			// when this call throws; the skip branch and both normal outcomes return true.
			if (VersionManager.getInstance().checkForNewVersion()) {
				request.setAttribute(StringDecoder.decode(""), "");
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage(), e);
			request.setAttribute(StringDecoder.decode(""), "");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}
		
		// Set after either outcome of the version check, but not on the exception path, which sets
		// its own value and returns first.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		return true;
	}

	private void testMailServer() {
		int mailServerStatus = 0;
		String mailError = "";
		String mailServerAddress = AppConfig.getInstance().getStringValue("");

		// The skip branch reports status 0, an empty error and the configured address without
		// calling the mailer.
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.setAttribute(StringDecoder.decode(""), "" + mailServerStatus);
			request.setAttribute(StringDecoder.decode(""), mailError);
			request.setAttribute("", mailServerAddress);
			return;
		}

		Mailer mailer = getMailer(StringDecoder.decode(""));
		String frEmailAddress = StringDecoder.decode("");
		String toEmailAddresses = StringDecoder.decode("");
		
		try {
			mailer.testConnection(mailServerAddress, "", "", frEmailAddress, toEmailAddresses);
			// Status codes from the first test are 0 on success, 1 for an exception with error
			// code 1, and 2 for any other error code.
			mailServerStatus = 0;
		} catch (VelroniaException e) {
			if (e.getErrorCode() == 1) {
				mailServerStatus = 1;
			} else {
				mailServerStatus = 2;
			}
			mailError = e.getMessage();
		}

		// Try again based on the default host ...
		if (mailServerStatus == 0) {
			// This second test against a configured default host runs only after the first test
			// succeeded. It sets the status to 100 on success or 3 on failure, and the reported
			// address becomes the default host's.
			mailServerAddress = AppConfig.getInstance().getStringValue(StringDecoder.decode(""), StringDecoder.decode(""));
			try {
				mailer.testConnection(mailServerAddress, "", "", frEmailAddress, toEmailAddresses);
				mailServerStatus = 100;
			} catch (VelroniaException e) {
				mailError = e.getMessage();
				mailServerStatus = 3;
			}
		}
		request.setAttribute(StringDecoder.decode(""), "" + mailServerStatus);
		request.setAttribute(StringDecoder.decode(""), mailError);
		request.setAttribute("", mailServerAddress);
	}

	public boolean handle() {
		super.handle();

		String sCmd = request.getParameter(StringDecoder.decode(""));
		if (sCmd != null && sCmd.equals(StringDecoder.decode(""))) {
			FirewallManager.getInstance().openConfiguredPorts();
		}
		
		// Check if a new version of the product is available ...
		checkVersionUpdate();
		checkPorts();
		testMailServer();
		loadStatusAttributes();

		dispatchToJsp(StringDecoder.decode(""));
		return true;
	}

	private void checkPorts() {
		String discoveryHost = AppConfig.getInstance().getStringValue("", "");
		StringBuffer sRq = new StringBuffer();

		int clientPortIncoming = AppConfig.getInstance().getIntValue("", -1);
		int checkNetworkStatusPort = AppConfig.getInstance().getIntValue("", -1);
		int connectClientSocket = AppConfig.getInstance().getIntValue("", -1);
		int port1, port2, port3;
		port1 = port2 = port3 = 0;
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.setAttribute(StringDecoder.decode(""), "" + port1);
			request.setAttribute(StringDecoder.decode(""), "" + port2);
			request.setAttribute(StringDecoder.decode(""), "" + port3);
			request.setAttribute("", clientPortIncoming);
			request.setAttribute("", checkNetworkStatusPort);
			request.setAttribute("", connectClientSocket);
			return;
		}

		// Only positive port settings go into the request. If all three are missing (default -1),
		// no request is made and the three status attributes stay 0.
		if (clientPortIncoming > 0) {
			sRq.append(clientPortIncoming);
		}

		if (checkNetworkStatusPort > 0) {
			if (sRq.length() > 0) {
				sRq.append(StringDecoder.decode(""));
			}
			sRq.append(checkNetworkStatusPort);
		}

		if (connectClientSocket > 0) {
			if (sRq.length() > 0) {
				sRq.append(StringDecoder.decode(""));
			}
			sRq.append(connectClientSocket);
		}

		if (sRq.length() > 0) {
			String sResourceName = discoveryHost + StringDecoder.decode("") + sRq.toString();

			try {
				String sResult = FileUtils.getUrlContentWithTimeout(sResourceName, 30000);

				IntegerListConfig textListConfig = new IntegerListConfig(sResult);
				List<Integer> l = textListConfig.getIntegers();

				// Each port gets 1 when its number appears in the reply list and 2 otherwise. A
				// port left out of the request is still looked up, so -1 gets 2 unless the reply
				// contains -1.
				if (l.contains(clientPortIncoming)) {
					port1 = 1;
				} else {
					port1 = 2;
				}

				if (l.contains(checkNetworkStatusPort)) {
					port2 = 1;
				} else {
					port2 = 2;
				}

				if (l.contains(connectClientSocket)) {
					port3 = 1;
				} else {
					port3 = 2;
				}

			} catch (Throwable t) {
				// Any failure while fetching (30 second timeout) or parsing marks all three ports
				// 3, and only the message is logged.
				LoggingFW.log(40000, this, t.getMessage());
				port1 = port2 = port3 = 3;
			}
		}

		request.setAttribute(StringDecoder.decode(""), "" + port1);
		request.setAttribute(StringDecoder.decode(""), "" + port2);
		request.setAttribute(StringDecoder.decode(""), "" + port3);
		// The raw port settings are exposed next to the status codes, including -1 for a missing
		// setting.
		request.setAttribute("", clientPortIncoming);
		request.setAttribute("", checkNetworkStatusPort);
		request.setAttribute("", connectClientSocket);
	}

	/**
	 * Asks the firewall manager about one positive port and appends a decoded line for codes 3, 4
	 * and 2. It returns false only for 4 and 2, so code 3, any other code and a port of zero or
	 * below all count as passing.
	 */
	private boolean appendStatus(StringBuffer status, int port) {

		if (port > 0) {
			int rc = FirewallManager.getInstance().checkPort(port);
			if (rc == 3) {
				status.append(StringDecoder.decode("")).append(port).append(StringDecoder.decode(""));
			} else if (rc == 4) {
				status.append(StringDecoder.decode("")).append(port).append(StringDecoder.decode(""));
				return false;
			} else if (rc == 2) {
				status.append(StringDecoder.decode("")).append(port).append(StringDecoder.decode(""));
				return false;
			}
		}
		return true;

	}

}
