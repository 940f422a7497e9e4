/*
 * Builds the admin settings page by running several diagnostic checks and storing their results as
 * request attributes, then redirecting. process() may first ask the firewall manager to open the
 * configured ports. It then runs the registration, remote port, admin email and firewall checks in
 * that order, each writing its own attributes to the shared request. Most checks write default
 * values and return without external work when a particular request parameter is present. The
 * three ports httpPort, httpPort2 and httpPortSSL come from the settings registry, where -1 means
 * unset.
 */
package com.velronia.wefmanager.web;

import com.velronia.crypto.ErrorCodeException;
import com.velronia.mail.convert.ContentTypeParser;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.ArchiveInstaller;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.wefmanager.auth.IntegerListReader;
import com.velronia.wefmanager.firewall.FirewallManager;
import unnamed.StringDecoder;

import java.util.List;

public class AdminSettingsPage extends BaseActionHandler {
	/**
	 * Checks the admin email setting (adminEmail) to see if there is something
	 * wrong with it.
	 *
	 */
	private void checkAdminEmail() {
		// Status values: 0 means no problem found yet, 1 or 2 come from the first mail error, 3
		// means the fallback address failed, and 100 means both sends succeeded.
		String adminEmail, error;
		int status;

		status = 0; // OK
		error = ""; // by default, no error
		adminEmail = SettingsRegistry.getInstance().getString("adminEmail");

		// Short-circuit: when this parameter is present, the OK status and the configured address
		// are published without sending any mail.
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.setAttribute(StringDecoder.decode(""), status+""); // OK
			request.setAttribute(StringDecoder.decode("") , error); // No error
			request.setAttribute("adminEmail", adminEmail);
			return;
		}

		// Each sendMail call is used as the check, so an ErrorCodeException marks the address as
		// bad.
		ContentTypeParser ctp = createMailConfig(StringDecoder.decode(""));
		String domainName = StringDecoder.decode("");
		String currentServerHey = StringDecoder.decode("");					
		try {
			ctp.sendMail(adminEmail, "", "", domainName, currentServerHey);
			// Not error, email address is in correct format
		} catch (ErrorCodeException e) {
			// Error code 1 maps to status 1, and any other code, for example 5, maps to status 2.
			status = e.getErrorCode()==1 ?1:2; // check error code and see if it is format or domain name error.
			error = e.getMessage();
		}
		// If we still haven't found error yet, then check with the default
		if (status == 0) {
			// adminEmail is overwritten here, so the attribute published below holds the fallback
			// address whenever the first send succeeded.
			adminEmail = SettingsRegistry.getInstance().getValueOr(StringDecoder.decode(""), StringDecoder.decode(""));
			try {				
				ctp.sendMail(adminEmail, "", "", domainName, currentServerHey);
				status = 100; // indicates a success
			} catch (ErrorCodeException e) {
				error = e.getMessage();
				status = 3;
			}
		}

		// Every path that does not short-circuit publishes all three attributes.
		request.setAttribute(StringDecoder.decode(""), status+"");
		request.setAttribute(StringDecoder.decode("") , error);
		request.setAttribute("adminEmail", adminEmail);
	}
	



	/**
	 * Appends port warning message to string buffer
	 * @return false if a warning that blocks the port was appended
	 */
	private boolean appendPortWarning(StringBuffer buffer, int port) {		
		int openStatus;
		// A zero or negative port counts as unset, so it adds no warning and returns true.
		if (port <= 0) return true;
		
		openStatus = FirewallManager.getInstance().checkPort(port);
		// Result 3 appends a warning but still returns true, results 4 and 2 append a warning and
		// return false, and any other result appends nothing.
		if (openStatus == 3) {
			buffer.append(StringDecoder.decode("")).append(port).append(StringDecoder.decode(""));
						
		} else if (openStatus == 4) {
			buffer.append(StringDecoder.decode("")).append(port).append(StringDecoder.decode(""));					
			return false;
		} else if (openStatus == 2) {
			buffer.append(StringDecoder.decode("")).append(port).append(StringDecoder.decode(""));
			return false;
		}
		return true;
	}
	

	/**
	 * Checks whether a newer version is available and sets the related request attributes.
	 */
	private boolean checkRegistration() {
		
		// Short-circuit: when this parameter is present, fixed attribute values are set and the
		// method returns true without checking for a newer version.
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.setAttribute(StringDecoder.decode(""), "false");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return true;
		}
		try {
			if (ArchiveInstaller.getInstance().isNewerVersion()) {
				request.setAttribute(StringDecoder.decode(""), "false");
			} else {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			
		} catch (ErrorCodeException e) {
			// On a failed version check the error is logged at level 40000, fallback attributes
			// are set, and the method returns false.
			LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage(), e);
			request.setAttribute(StringDecoder.decode(""), "false");
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return false;
		}
		return true;
	}

	
	
	/**
	 * Sets request attributes describing the firewall state and port warnings
	 */
	private void checkPortStatus() {	
		if (request.getParameter(StringDecoder.decode("")) != null) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			return;
		}
		// Firewall states 100, 1 and 200 set one value and any other state sets "false". Port
		// warnings are gathered only for state 1.
		int fwStatus = FirewallManager.getInstance().queryFirewallState();
		
		if (fwStatus == 100 || fwStatus == 1 || fwStatus == 200) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));			
		} else {
			request.setAttribute(StringDecoder.decode(""), "false");
		}
		
		// pageData keeps its default unless a port warning returns false. All three ports are
		// checked regardless of earlier results, so the buffer collects every warning in port
		// order.
		String pageData = StringDecoder.decode("");
		StringBuffer buffer = new StringBuffer();
		
		if (fwStatus == 1) {
			if (!appendPortWarning(buffer, SettingsRegistry.getInstance().getIntWithDefault("httpPort", -1))) pageData = StringDecoder.decode("");
			if (!appendPortWarning(buffer, SettingsRegistry.getInstance().getIntWithDefault("httpPort2", -1))) pageData = StringDecoder.decode("");
			if (!appendPortWarning(buffer, SettingsRegistry.getInstance().getIntWithDefault("httpPortSSL", -1))) pageData = StringDecoder.decode("");
		}

		request.setAttribute(StringDecoder.decode(""), pageData);
		// The StringBuffer object itself is stored, not its string.
		request.setAttribute(StringDecoder.decode(""), buffer);
	}

	
	/**
	 * Checks the configured ports against the remote port check service
	 */
	private void checkPorts() {		
		String strPortCheckUrl = SettingsRegistry.getInstance().getValueOr("http://synaman.com/", "http://portcheck.example/");
		StringBuffer buffer = new StringBuffer();
		String strTemp = "";
		// Port status codes: "0" not checked, "1" listed in the remote reply, "2" not listed, "3"
		// request or parse failed.
		String strStatus1, strStatus2, strStatus3; // by default everything is OK
		strStatus1 = strStatus2 = strStatus3 = "0";
		int httpPort1 = SettingsRegistry.getInstance().getIntWithDefault("httpPort", -1);
		int httpPort2 = SettingsRegistry.getInstance().getIntWithDefault("httpPort2", -1);
		int httpPortSSL = SettingsRegistry.getInstance().getIntWithDefault("httpPortSSL", -1);

		
		if (request.getParameter(StringDecoder.decode("")) != null) {
			// Set the attributes in the request or sub-graph, etc accordingly
			request.setAttribute(StringDecoder.decode(""), strStatus1);
			request.setAttribute(StringDecoder.decode(""), strStatus2);
			request.setAttribute(StringDecoder.decode(""), strStatus3);
			request.setAttribute("httpPort", httpPort1);
			request.setAttribute("httpPort2", httpPort2);
			request.setAttribute("httpPortSSL", httpPortSSL);
			return;
		}
		// Create URL
		if (httpPort1 > 0) {
			buffer.append(httpPort1);
		}
		if (httpPort2 > 0) {
			if (buffer.length() > 0) {
				buffer.append(StringDecoder.decode(""));
			}
			buffer.append(httpPort2);

		}
		if (httpPortSSL > 0) {
			if (buffer.length() > 0) {
				buffer.append(StringDecoder.decode("")); 
			}
			buffer.append(httpPortSSL);
		}

		// If no port is configured, no request is made and all statuses stay "0".
		if (buffer.length() > 0) {
			strTemp = strPortCheckUrl + StringDecoder.decode("") + buffer.toString();
			try {
				List myList;
				strTemp = new com.velronia.http.client.HttpClient(30000).getText(strTemp);
				IntegerListReader reader = new IntegerListReader(strTemp);				
				myList = reader.readIntegers();

				// An unset port of -1 is looked up like any other value, so it gets "2" unless the
				// reply lists it.
				if (myList.contains(httpPort1)) strStatus1 = "1";
				else strStatus1 = "2";				
				
				if (myList.contains(httpPort2)) strStatus2 = "1";
				else strStatus2 = "2";				
				
				if (myList.contains(httpPortSSL)) strStatus3 = "1";
				else strStatus3 = "2";
			} catch (Throwable t) {
				LoggingFW.log(40000, this, t.getMessage());
				strStatus1 = strStatus2 = strStatus3 = "3";
			}
		}
		
		// Set the attributes in the request or sub-graph, etc accordingly
		request.setAttribute(StringDecoder.decode(""), strStatus1);
		request.setAttribute(StringDecoder.decode(""), strStatus2);
		request.setAttribute(StringDecoder.decode(""), strStatus3);
		request.setAttribute("httpPort", httpPort1);
		request.setAttribute("httpPort2", httpPort2);
		request.setAttribute("httpPortSSL", httpPortSSL);

	}

	@Override
	public boolean process() {
		// The base handler runs first, before any request attribute is read.
		super.process();
		String strOpenPorts = request.getParameter(StringDecoder.decode(""));
		// A null parameter skips the equals check, so ports are opened only when the value matches
		// exactly.
		if (strOpenPorts != null && strOpenPorts.equals(StringDecoder.decode(""))) {
			FirewallManager.getInstance().openConfiguredPorts();
		}

		// Opening ports comes before the checks, so checkPorts and checkPortStatus see the new
		// firewall state.
		checkRegistration();
		checkPorts();
		checkAdminEmail();
		
		
		checkPortStatus();

		redirectTo(StringDecoder.decode(""));
		return true;
	}

}
