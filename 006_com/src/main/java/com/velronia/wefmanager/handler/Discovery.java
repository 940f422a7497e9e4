/*
 * Runs a setup wizard that registers this device under a domain name with a remote discovery
 * service, and later lets it be unregistered. handle() picks an action from a request parameter
 * and from the stored wizard-complete flag; once that flag is set, only unregistering or the
 * status page can be reached. Each remote call fetches a URL built on the configured discovery
 * host and reads the XML reply. Registering writes the ID, flag, domain and port into the app
 * config and saves it, and unregistering clears them. The public-address lookup is cached in
 * static fields that all instances share.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.lookup.XmlConfig;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.util.DiscoveryTask;

import unnamed.StringDecoder;

public class Discovery extends SynaManHandler {

	public static final String CV_DISCOVERY_PORT = "discoveryPort";
	public static final String CV_DISCOVERY_DOMAIN = "discoveryDomain";

	public static final String CV_DISCOVERY_ID = "discoveryID";

	public static final String CV_DISCOVERY_HOST = "DiscoveryHost";

	public static final String CV_DISCOVERY_WIZ_COMPLETE = "discWizardCompleted";

	private static final String LOG_SOURCE = "com.velronia.wefmanager.handler.Discovery";

	// used for cache
	public static long lastFetchedTime = 0;
	public static String lastPublicIP = "";
	/**
	 * Written only together with lastPublicIP and lastFetchedTime, after a successful fetch.
	 */
	public static String lastPublicIPType;

	private void showHostnameForm() {
		String hName = NetworkUtils.getHostName();
		// A null or blank host name falls back to a fixed name.
		if ((hName == null) || (hName.trim().length() == 0))
			hName = StringDecoder.decode("");

		// Only the first label is kept, so "host.lan.local" becomes "host".
		int index = hName.indexOf('.');
		if (index >= 0)
			hName = hName.substring(0, index);

		hName = FileUtils.replaceChars(hName, "", "");

		request.setAttribute(StringDecoder.decode(""), hName);
		dispatchToJsp(StringDecoder.decode(""));
	}

	// Looks up the public address and its type; results are cached for two minutes.
	public static boolean getPublicIPType(StringBuffer ipBuf, StringBuffer type) {

		// The cache is used only if it was filled in the last 120000 ms and the stored address is
		// valid. Example: filled at t=1,000,000, a call at 1,100,000 passes (1,000,000 > 980,000),
		// while one at 1,130,000 refetches. The starting value of 0 fails this test for any real
		// clock time.
		final long TWO_MINUTES = 120000;
		long now = System.currentTimeMillis();
		if ((lastFetchedTime > now - TWO_MINUTES) && (lastPublicIP != null) && (FileUtils.isValidIPAddress(lastPublicIP))) {
			ipBuf.append(lastPublicIP);
			type.append(lastPublicIPType);
			return true;
		}

		String urlForPublicIP = getDiscoveryHost() + StringDecoder.decode("");

		// "Unknown" marks failure: it remains if the fetch throws or the XML does not load, and
		// then false is returned with neither the cache nor the buffers touched.
		String address = "Unknown";
		String theType = "";
		try {
			LoggingFW.log(10000, LOG_SOURCE,
					StringDecoder.decode(""));
			String xmlContent = FileUtils.getUrlContent(urlForPublicIP);
			XmlConfig xc = new XmlConfig(xmlContent);
			if (xc.isLoaded()) {
				address = xc.getValue(StringDecoder.decode(""));
				theType = xc.getValue(StringDecoder.decode(""));
			}

		} catch (VelroniaException e) {
			// Fetch errors are only logged; the marker left in address then produces the false
			// return.
			LoggingFW.log(40000, LOG_SOURCE, e.getMessage());
		}

		if (address.equals("Unknown")) {
			return false;
		}

		// The cache is refreshed only on success, and its timestamp is taken after the fetch
		// completes.
		lastPublicIP = address;
		lastPublicIPType = theType;
		lastFetchedTime = System.currentTimeMillis();

		// Results are appended, so callers pass empty buffers to get just the values.
		ipBuf.append(address);
		type.append(theType);
		return true;
	}

	public static String getDiscoveryHost() {
		return AppConfig.getInstance().getStringValue(CV_DISCOVERY_HOST, "http://discovery.example/");
	}

	public void checkForStaticDynamic() {
		StringBuffer ipBuf = new StringBuffer();
		StringBuffer type = new StringBuffer();
		// Without a public address a fixed page is shown and no URL is built.
		if (!getPublicIPType(ipBuf, type)) {
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
	
		String urlTemplate = StringDecoder.decode("");
		// The URL is the template, then the address, then getPortSuffix's result, which is empty
		// for port 80 or when no port is configured.
		String url = urlTemplate + ipBuf.toString() + getPortSuffix();
		request.setAttribute(StringDecoder.decode(""), url);
		request.setAttribute(StringDecoder.decode(""), ipBuf.toString());
		request.setAttribute(StringDecoder.decode(""), type.toString());
		dispatchToJsp(StringDecoder.decode(""));
	} // end of checkForStaticDynamic

	public boolean handle() {
		super.handle();
		request.setAttribute(StringDecoder.decode(""),
				StringDecoder.decode(""));
		// registerDomain sets this flag and unregisterDomain resets it to "false", which moves
		// handle() between its two branches.
		boolean wizCompl = AppConfig.getInstance().getBooleanValue(CV_DISCOVERY_WIZ_COMPLETE);
		String sub = request.getParameter(StringDecoder.decode(""));

		if (wizCompl) {

			if (sub != null && sub.equals(StringDecoder.decode(""))) {
				unregisterDomain();
			} else {
				showDomainStatus();
			}

		} else { // wiz is not complete yet

			// A missing or unmatched parameter falls through to the wizard start page.
			if (sub != null && sub.equals(StringDecoder.decode("")))
				checkForStaticDynamic();
			else if (sub != null && sub.equals(StringDecoder.decode("")))
				showHostnameForm();
			else if (sub != null && sub.equals(StringDecoder.decode("")))
				checkDomainAvailability();
			else if (sub != null && sub.equals(StringDecoder.decode("")))
				unregisterDomain();
			else
				showWizard();

		}

		return true;

	}

	private void checkDomainAvailability() {
		String domain = request.getParameter(StringDecoder.decode(""));
		// Null, blank, or names containing a space after trimming are rejected, and the user
		// returns to the hostname form with an error attribute; the service is not called.
		if ((domain == null) || (domain.trim().length() == 0)
				|| (domain.trim().indexOf(' ') >= 0)) {
			String errStr = StringDecoder.decode("");
			request.setAttribute(StringDecoder.decode(""),
					errStr);
			showHostnameForm();
			return;
		
		} // end of checking error condition
	
		// now do the query
		String urlTemp = getDiscoveryHost()
				+ StringDecoder.decode("");
		// The domain is appended as received; trimming above was only for the checks.
		String url = urlTemp + domain;
	
		String xmlContent;
		try {
			xmlContent = FileUtils.getUrlContent(url);

			XmlConfig xc = new XmlConfig(xmlContent);
			if (xc.isLoaded()) {
				String theStatus = xc.getValue("status");
				// Only the matching status goes on to register; any other status sends the user
				// back to the form with an error.
				if (theStatus.equals(StringDecoder.decode(""))) {
					registerDomain(domain);
					return;
				} else { // not available
					String errStr = StringDecoder.decode("");
					request.setAttribute(StringDecoder.decode(""),
								errStr);
					showHostnameForm();
					return;

				}
			} else {
				String errStr = StringDecoder.decode("");
				displayError(StringDecoder.decode(""), errStr);
				return;
			}

		} catch (VelroniaException e) {
			// A fetch error shows a fixed page rather than the error page.
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}

	} // end of checkDomainAvailability

	private void showWizard() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	// handler for type add
	private void registerDomain(String domainName) {
		String hostHeader = request.getHeader(StringDecoder.decode(""));
		int portNum;
		// The port is the text after the first colon in the header read above, so "box:8080" gives
		// 8080; without a colon (or with one at position 0) it defaults to 80.
		if (hostHeader.indexOf(':') > 0) {
			portNum = Integer.parseInt(hostHeader.substring(hostHeader.indexOf(':') + 1));
		} else {
			portNum = 80;
		}

		String email = FileUtils.getEmailAddress();
		String urlTem = getDiscoveryHost()
				+ StringDecoder.decode("")
				+ email + StringDecoder.decode("") + portNum + StringDecoder.decode("") + domainName;

		String xmlContent;
		try {
			xmlContent = FileUtils.getUrlContent(urlTem);

			XmlConfig xc = new XmlConfig(xmlContent);
			String status = xc.getValue(StringDecoder.decode(""));
			String discoveryId = xc.getValue(StringDecoder.decode(""));
			String errMsg = xc.getValue("message");
			// On success each of the four values is first set, and added with the given short code
			// only when setting reports false; the config is then saved once.
			if (status.equals(StringDecoder.decode(""))) {
				// record discoveryID (guid for this device)
				if (!AppConfig.getInstance().setConfigValue(CV_DISCOVERY_ID, discoveryId))
					AppConfig.getInstance().addConfigValue(CV_DISCOVERY_ID, discoveryId, (short) 1);
				// record wizard status
				if (!AppConfig.getInstance().setConfigValue(CV_DISCOVERY_WIZ_COMPLETE,
						StringDecoder.decode("")))
					AppConfig.getInstance().addConfigValue(
							Discovery.CV_DISCOVERY_WIZ_COMPLETE, StringDecoder.decode(""),
							(short) 4);
				// record domain
				if (!AppConfig.getInstance().setConfigValue(CV_DISCOVERY_DOMAIN, domainName))
					AppConfig.getInstance().addConfigValue(
							Discovery.CV_DISCOVERY_DOMAIN, domainName,
							(short) 1);
				// record port
				if (!AppConfig.getInstance().setConfigValue(CV_DISCOVERY_PORT, portNum + ""))
					AppConfig.getInstance().addConfigValue(
							Discovery.CV_DISCOVERY_PORT, portNum + "",
							(short) 2);

				// persist configuration
				AppConfig.getInstance().saveConfig();

				// The status page reads the domain saved just above, so it must run after
				// saveConfig.
				showDomainStatus();
				// setup discovery daemon
				DiscoveryTask.getInstance().runScheduledTask(false);

			} else if (status.equals("false")) {
				displayError(StringDecoder.decode(""),
						StringDecoder.decode("") + errMsg);
				return;
			} else {
				// status is not understood, shown as internal server error
				displayInternalServerError();
				return;
			}
		} catch (VelroniaException e) {
			// Both exception types are logged with their stack trace and end in an internal server
			// error page.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		} catch (InvalidInputException ie) {
			LoggingFW.log(40000, this, ie.getMessage(), ie);
			displayInternalServerError();
			return;
		}

	} // end of registerDomain

	private void unregisterDomain() {
		String domain = AppConfig.getInstance().getStringValue(CV_DISCOVERY_DOMAIN);
		String discoveryId = AppConfig.getInstance().getStringValue(CV_DISCOVERY_ID);
		String urlTem = getDiscoveryHost() + StringDecoder.decode("")
				+ domain + StringDecoder.decode("") + discoveryId;

		String xmlContent;
		try {
			xmlContent = FileUtils.getUrlContent(urlTem);
			XmlConfig xc = new XmlConfig(xmlContent);
			if (xc.isLoaded()) {
				String status = xc.getValue(StringDecoder.decode(""));
				// On success the domain and ID are blanked and the flag is set to "false", which
				// puts handle() back in wizard mode; the outcome is shown through displayError.
				if (status.equals(StringDecoder.decode(""))) {
					// reset discovery attributes
					AppConfig.getInstance().setConfigValue(CV_DISCOVERY_DOMAIN, "");
					AppConfig.getInstance().setConfigValue(CV_DISCOVERY_ID, "");
					AppConfig.getInstance().setConfigValue(CV_DISCOVERY_WIZ_COMPLETE, "false");
					AppConfig.getInstance().saveConfig();
					displayError(StringDecoder.decode(""),
							StringDecoder.decode(""));
					return;
				} // end of checking status
				else {
					// One message is logged, then replaced by a different one for the page.
					String msg = StringDecoder.decode("");
					LoggingFW.log(40000, this, msg);
					msg = StringDecoder.decode("");
					displayError(StringDecoder.decode(""), msg);
					return;
				}
			} else {
				String errStr = StringDecoder.decode("");
				displayError(StringDecoder.decode(""), errStr);
				return;
			}

		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
			String msg = StringDecoder.decode("");
			displayError(StringDecoder.decode(""), msg);
			return;
		} catch (InvalidInputException ie) {
			LoggingFW.log(40000, this, ie.getMessage(), ie);
			String msg = StringDecoder.decode("");
			displayError(StringDecoder.decode(""), msg);
			return;

		}
	} // end of unregisterDomain

	private void showDomainStatus() {
		// The status URL places the stored domain between two fixed parts.
		String discoveryUrl = StringDecoder.decode("") + AppConfig.getInstance().getStringValue(CV_DISCOVERY_DOMAIN) + StringDecoder.decode("");
		request.setAttribute(StringDecoder.decode(""), discoveryUrl);
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Picks the lower of the two configured ports; an unset or non-positive port becomes 100000 so
	 * it never wins, and equal ports go to the second branch. Example: httpPort -1 and httpPort2
	 * 8443 give p1=100000 and p2=8443, so p1<p2 fails and the suffix is the prefix plus 8443. If
	 * both are unset, or the chosen port is 80, the result is "".
	 */
	private String getPortSuffix() {
		int p1 = AppConfig.getInstance().getIntValue("httpPort", -1);
		int p2 = AppConfig.getInstance().getIntValue("httpPort2", -1);

		if (p1 <= 0)
			p1 = 100000;
		if (p2 <= 0)
			p2 = 100000;
		
		if (p1 == 100000 && p2 == 100000) // no port has been configured
			return "";

		if (p1 < p2) {
			if (p1 == 80)
				return ""; // no suffix
			else
				return StringDecoder.decode("") + p1;
		} else {
			if (p2 == 80)
				return ""; // no suffix
			else
				return StringDecoder.decode("") + p2;
		} // end of check p1 < p2 else part

	} // end of getPortSuffix

} // end of class Discovery
