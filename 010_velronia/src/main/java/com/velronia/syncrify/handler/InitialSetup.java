/*
 * Drives a setup wizard for a web application. handle reads one request parameter and routes to a
 * single step. Each step reads form fields, writes settings through the AppConfig singleton, sets
 * request attributes and forwards to a JSP page. When one boolean setting is true, handle skips
 * the wizard and passes the request to worker instead. The steps share the request, response and
 * session inherited from PageHandler. Several steps end in showSetupStatus, which fills the status
 * attributes through prepareStatusPage before dispatching. The mail host step resolves DNS records
 * and probes mail servers, and the final step can open firewall ports and run maintenance tasks.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.ProductConfig;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.DnsRecord;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.syncrify.util.MaintenanceRunner;
import com.velronia.syncrify.util.firewall.FirewallPortManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Handles the steps of the initial setup wizard.
 */
public class InitialSetup extends PageHandler {

	private static final String defaultValue = "";

	/**
	 * Sets one fixed attribute, then fills the status attributes, then forwards. showTips is
	 * passed on so that prepareStatusPage can also persist a setting.
	 */
	private void showSetupStatus(boolean showTips) {
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		prepareStatusPage(showTips);
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showIntro() {
		dispatchToJsp(StringDecoder.decode(""));
	}

	private void showValidationError() {
		// The attribute value depends on the OS category from OsDetector: categories two and four
		// get one value and every other category gets a decoded one.
		if (OsDetector.isCategoryTwo() || OsDetector.isCategoryFour()) {
			request.setAttribute(StringDecoder.decode(""), "");	
		} else {			
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Checks whether a connection to the given port succeeds within 500 ms.
	 */
	private boolean isPortOpen(int port){
		// Connects to the loopback address. Any IOException from connect, such as a refused
		// connection or the 500 ms timeout, yields false.
		try{
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(NetworkUtils.getLoopbackAddress(), port), 500);
			socket.close();
			return true;
		}catch(IOException e){
			return false;
		}
	}

	@Override
	public boolean handle() {
		
		// When this setting is true the wizard is bypassed and worker handles the request.
		if( AppConfig.getInstance().getBooleanValue("") )
		{
			worker.run( StringDecoder.decode(""), request, response);
			return true;
		}
				
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		
		// Now handle the wizard
		String action = null;
		// The assignment inside the first condition stores the parameter for every later branch. A
		// missing or unmatched action falls through to the intro page. Two different actions lead
		// to showSetupStatus(true).
		if ((action = request.getParameter(StringDecoder.decode(""))) != null && action.equals(StringDecoder.decode(""))) {
			showValidationError();
			logStartupTiming();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			createAdminUser();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			showSetupStatus(true);
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			saveConfiguredHost();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			saveInitialConfig();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			showSetupStatus(true);
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			finishSetup();
		} else if (action != null && action.equals(StringDecoder.decode(""))) {
			showSetupStatus(false);
		} else {
			showIntro();
		}
		// Returns true on every path, so each request reaching this handler counts as handled.
		return true;
	}

	/**
	 * Probes the host on the given port with Mailer.probeFlags. A result of 0 fails, and only a
	 * mask with bit 4 set succeeds. On success the result attributes are stored with an empty user
	 * and a passed check. For example, mask 6 (binary 110) passes and mask 3 (binary 011) fails.
	 */
	private boolean checkMailServer(DnsRecord record, int port) {
		String host = record.getHostName();
		int mask;
		if ( (mask=(new Mailer()).probeFlags(host, port)) == 0 ) {
			return false;
		} else if ( (mask & 4) == 4 ) {
			setResultAttributes(port, host, "", true);
			return true;
		}
		return false;
	}

	private void tryMailHosts(String mailHost, boolean trackShowInfoPage) {
		String host = Mailer.getHost(mailHost);
		String user = Mailer.getUser(mailHost);
		// A null host becomes an empty string so that the equalsIgnoreCase calls below cannot
		// throw.
		host = host == null ? "" : host;

		// Two host names skip the DNS branch and go to the else at the end, which stores port 587,
		// a fixed host and the full address as user.
		if ( (host.equalsIgnoreCase(StringDecoder.decode("")) || host.equalsIgnoreCase(StringDecoder.decode("")))==false )
		{
			// The next two host names also get port 587 with a fixed host. The first of them keeps
			// the full address as user, and the second keeps only the user part from
			// Mailer.getUser.
			if ( host.equalsIgnoreCase(StringDecoder.decode("")) ) {
				setResultAttributes(587, StringDecoder.decode(""), mailHost, true);
			} else if ( host.equalsIgnoreCase(StringDecoder.decode("")) ) {
				setResultAttributes(587, StringDecoder.decode(""), user, true);
			} else {
				// Any other host is resolved through DnsLookup with null as the first argument. If
				// no records come back, or no record passes the checks below, no result attributes
				// are set.
				List mailExchangers = DnsLookup.lookupRecords(null, host);
				if ( mailExchangers.size() > 0 ) {
					if ( trackShowInfoPage ) {
						// Only the first record is used here
						setResultAttributes(25, ((DnsRecord)mailExchangers.get(0)).getHostName(), "", false);
					} else {
						// Stops at the first record that passes the check on port 587 or 25
						for (Iterator itr=mailExchangers.iterator(); itr.hasNext();) {
							// For each record port 587 is tried before port 25. With records r1
							// and r2 the order is r1:587, r1:25, r2:587, r2:25.
							DnsRecord record = (DnsRecord)itr.next();
							if ( checkMailServer(record, 587 ) ) {
								return;
							} else if ( checkMailServer(record, 25) ) {
								return;
							}
						}
					}
				}
			}
		} else {
			setResultAttributes(587, StringDecoder.decode(""), mailHost, true);
		}
	}

	private void createAdminUser() {
		String username = request.getParameter(StringDecoder.decode(""));
		String password = request.getParameter(StringDecoder.decode(""));
		String password1 = request.getParameter(StringDecoder.decode(""));

		// A missing or blank username or password sets an error attribute and shows the validation
		// page instead of creating a user.
		if(username == null || username.trim().length() == 0 || password == null || password.trim().length() == 0){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showValidationError();
		}else if(!username.equals(password)){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showValidationError();
		}else{
			// The user is stored with the third submitted field and the constant 2. saveConfig
			// persists the change before the page is dispatched.
			com.velronia.sradef.config.SecurityManager.getInstance().addUser("", username, password1, 2);
			com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
			dispatchToJsp(StringDecoder.decode(""));
		}
	}

	private void prepareStatusPage(boolean showTips) {
		// adminPage is true only when the session attribute exists and its string form matches the
		// decoded value.
		boolean adminPage = request.getSession().getAttribute("") != null && request.getSession().getAttribute("").toString().equals(StringDecoder.decode(""));
		String serverUrl = request.getHeader(StringDecoder.decode(""));
		String paramString = "";
		// Keeps everything from the first colon onward, so a header of host:8080 gives ":8080".
		// With no colon, or a colon at index 0, the suffix stays empty.
		if ( serverUrl.indexOf(':')>0 ) {
			int start = serverUrl.indexOf(':');
			paramString = serverUrl.substring(start);
		}

		// linkTon carries the port suffix and linkSaas does not. Both start from the first valid
		// address reported by NetworkUtils.
		String linkTon = new StringBuilder(StringDecoder.decode(""))
		.append(NetworkUtils.getFirstValidAddress())
		.append(paramString)
		.toString();

		String linkSaas = new StringBuilder(StringDecoder.decode(""))
		.append(NetworkUtils.getFirstValidAddress())
		.toString();

		try {
			String path2v = ProductConfig.getInstance().getProductId();
			if ( path2v!=null ){
				// The route is set only when a product id exists, and admin pages omit the port
				// suffix. A VelroniaException is logged and leaves the route attribute unset.
				String route = adminPage ? new StringBuilder(StringDecoder.decode("")).append(path2v).toString() : new StringBuilder(StringDecoder.decode("")).append(path2v).append(paramString).toString();
				request.setAttribute(StringDecoder.decode(""), route);
			}
		} catch (VelroniaException e) {
			LoggingFW.log(30000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
		} 

		String reply = "";
		try {
			// With showTips the setting is written with flag 4 and saved. An InvalidInputException
			// anywhere in this block also skips the admin reply and its attribute.
			if ( showTips ) {
				AppConfig.getInstance().setConfigValue("", StringDecoder.decode(""), (short) 4);
				AppConfig.getInstance().saveConfig();
			} 

			if(adminPage)
			{
				reply = new StringBuilder(StringDecoder.decode(""))
				.append(linkSaas)
				.append(StringDecoder.decode(""))
				.append(linkSaas)
				.append(StringDecoder.decode(""))
				.toString();
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}

		// reply stays empty unless the admin branch completed, so non-admin pages get only the
		// linkTon part.
		String overview = new StringBuilder(String.valueOf(reply))
		.append(StringDecoder.decode(""))
		.append(linkTon)
		.append(StringDecoder.decode(""))
		.append(linkTon)
		.append(StringDecoder.decode(""))
		.toString();
		
		request.setAttribute(StringDecoder.decode(""), overview);
	}

	/**
	 * Opens the firewall ports and marks the setup as done when requested, then shows the status page.
	 */
	private void finishSetup() {
		boolean buttonPressed = request.getParameter(StringDecoder.decode("")) != null;
		boolean controlSet = request.getParameter(StringDecoder.decode("")) != null;
		String openPortValue = request.getParameter(StringDecoder.decode(""));
		// Ports are opened only when the control field is present and the open-port value matches.
		// A missing field leaves the firewall untouched.
		if(controlSet && openPortValue != null && openPortValue.equals("")){
			FirewallPortManager.getInstance().openPorts();
		}

		if(buttonPressed){
			try{
				// A false return from setConfigValue is taken to mean the key is absent, so
				// addConfigValue creates it; the same update-else-add pattern recurs below. An
				// InvalidInputException here also skips the maintenance tasks.
				if (!AppConfig.getInstance().setConfigValue("", StringDecoder.decode(""))) {
					AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), (short) 4);
				}
				new MaintenanceRunner().runTasks();
			}catch(InvalidInputException ie){

			}
		}
		// The status page is shown whether or not the button was pressed.
		showSetupStatus(true);
	}


	/**
	 * Stores the submitted settings and shows the next page depending on the firewall status.
	 */
	private void saveInitialConfig() {
		String exporting = request.getParameter(StringDecoder.decode(""));
		String maxLogs = request.getParameter(StringDecoder.decode(""));
		String primaryDomainName = request.getParameter("");
		String primaryDomainKey = request.getParameter("");
		String openPortValue = request.getParameter(StringDecoder.decode(""));

		// Without the first field the method returns before saving anything or dispatching a page.
		if(exporting == null || exporting.trim().length() <= 0) 
		{
			return;
		}

		// A domain name without a key sends the submitted values back to the form with an error
		// attribute, before anything is stored.
		if( primaryDomainName != null && primaryDomainName.trim().length() > 0)
		{
			if( primaryDomainKey == null || primaryDomainKey.trim().length() ==0)
			{
				forwardParams(request, response);
				request.setAttribute("", StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));
				return;
			}
		}
		
		// maxLogs and openPortValue are passed on as received. The domain pair is written only
		// with a non-blank name, and saveConfig runs once after all the writes.
		try {
			if (!AppConfig.getInstance().setConfigValue("", exporting)) {
				AppConfig.getInstance().addConfigValue("", exporting, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("", maxLogs)) {
				AppConfig.getInstance().addConfigValue("", maxLogs, (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("", openPortValue)) {
				AppConfig.getInstance().addConfigValue("", openPortValue, (short) 1);
			}
			
			if( primaryDomainName != null && primaryDomainName.trim().length() > 0 )
			{
				if (!AppConfig.getInstance().setConfigValue("", primaryDomainName)) {
					AppConfig.getInstance().addConfigValue("", primaryDomainName, (short) 1);
				}
				
				if (!AppConfig.getInstance().setConfigValue("", primaryDomainKey)) {
					AppConfig.getInstance().addConfigValue("", primaryDomainKey, (short) 1);
				}
			}
			
			AppConfig.getInstance().saveConfig();
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, e.getMessage(), e); 
		}

		try {
			// For sessions carrying the matching attribute, one more setting is updated or added.
			// Any InvalidInputException from it is ignored.
			if (request.getSession().getAttribute("") != null
					&& request.getSession().getAttribute("").toString().equals(StringDecoder.decode(""))
					&& !AppConfig.getInstance().setConfigValue("", "")) {
				AppConfig.getInstance().addConfigValue("", "", (short) 2);
			}
		} catch (InvalidInputException e) {
		}

		int status = FirewallPortManager.getInstance().getFirewallStatus();
		// Status 1 leads to a separate page. Status 200 and every other value go to the status
		// page, each with its own message.
		if (status == 1) {
			request.setAttribute(StringDecoder.decode(""), "");
			dispatchToJsp(StringDecoder.decode(""));
		} else if (status == 200) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showSetupStatus(true);
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showSetupStatus(true);
		}
	}

	/**
	 * This method sets the values on the request object.
	 */
	private void setResultAttributes(int port, String host, String user, boolean portCheckPassed) {
		request.setAttribute(StringDecoder.decode(""), port);  
		request.setAttribute(StringDecoder.decode(""), host);
		request.setAttribute("", user);
		// The flag is stored in its string form, "true" or "false".
		request.setAttribute(StringDecoder.decode(""), new StringBuilder().append(portCheckPassed).toString());
	}
	
	private void logStartupTiming() {
		boolean portBlocked = false;
		long miliseconds = System.currentTimeMillis(); // current time

		// The port check and the log entry are skipped whenever the clock is positive
		if ( miliseconds > 0 ) {
			request.getSession().setAttribute("", "");
			return;
		} else {
			// The result of the loopback check on port 80 decides which session value is stored.
			if ( isPortOpen(80) ) {
				request.getSession().setAttribute("", "");
			} else {
				request.getSession().setAttribute("", StringDecoder.decode(""));
				portBlocked = true;
			}
		}

		// Logs the result and the time the check took
		LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode(""))
		.append(portBlocked ? StringDecoder.decode("") : StringDecoder.decode(""))
		.append(StringDecoder.decode(""))
		.append(System.currentTimeMillis()-miliseconds)
		.append(StringDecoder.decode(""))
		.toString());  
	}

	/**
	 * Stores the submitted mail host and looks for suitable mail server settings.
	 */
	private void saveConfiguredHost() {
		String mailhost = request.getParameter("");

		// A missing or invalid address returns to the form with an error and skips the mail
		// lookup.
		if (mailhost == null || !Mailer.isValidAddress(mailhost)) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		} else {
			try {
				// The StringBuilder produces a new string equal to mailhost. A failure to save is
				// logged, but the lookup below still runs.
				if (!AppConfig.getInstance().setConfigValue("", new StringBuilder().insert(0, mailhost).toString())) {
					AppConfig.getInstance().addConfigValue("", new StringBuilder().insert(0, mailhost).toString(), (short) 1);
				}
			} catch (InvalidInputException ex) {
				LoggingFW.log(40000, this, ex.getMessage(), ex);
			}
		}
		// The presence of this parameter, not its value, selects the first-record mode of
		// tryMailHosts.
		tryMailHosts(mailhost,  request.getParameter(StringDecoder.decode("")) != null);
		dispatchToJsp(StringDecoder.decode(""));
	}

}
