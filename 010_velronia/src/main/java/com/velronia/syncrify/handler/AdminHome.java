/*
 * Handles the administrator pages by reading the command parameter in dealWithIt and routing it to
 * one of several show or save methods on this handler. Save methods read form parameters, write
 * them into the AppConfig, SecurityManager or LdapConfig singletons, persist them with saveConfig,
 * and then call loadSettingsAttributes, which fills the request with the stored values and
 * dispatches to the settings JSP. Show methods put report, history or network data into request
 * attributes and dispatch to their own JSP. Before any command runs, a blank serial number or a
 * zero license type sends the request elsewhere, and a present config file forces the overview
 * page. License state 1 stops every save method except the LDAP one before it writes anything.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.throttle.AccessGuard;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.mail.Mailer;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.OsDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.syncrify.auth.LdapConfig;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.MaintenanceRunner;
import com.velronia.syncrify.util.ReportWriter;
import com.velronia.syncrify.util.ReportGenerator;
import com.velronia.syncrify.util.MailSender;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.ThroughputMonitor;
import com.velronia.syncrify.backup.BackupScheduler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.StringDecoder;

/**
 * The class AdminHome deals with the administrator pages, including
 * (a) general system settings such as port numbers, SMTP, proxy and security settings
 * (b) LDAP settings
 * (c) recent and archived request history and blocked IPs
 * (d) network settings
 * (e) the dashboard summary
 *
 */

@SuppressWarnings("unused")
public class AdminHome extends SyncrifyHandler {

	/**
	 * Saves the proxy settings. 
	 * 
	 * Parameters expected of request:
	 * - httpProxyHost		| String value
	 * - httpProxyPort		| Int type
	 * - httpProxyUser		| String value
	 * - httpProxyPassword	| String value 
	 * 
	 * The proxy is applied when both host and port are set.
	 */ 
	private void saveProxySettings(){

		/*
		 * Not allowed in this license state
		 */
		if ( BackupScheduler.getInstance().getLicenseState() == 1){
			// In license state 1 nothing is written: an attribute is set and the settings page is
			// shown again, so the stored proxy values stay as they were.
			request.setAttribute(
					StringDecoder.decode(""), 
					StringDecoder.decode(""));
			loadSettingsAttributes();
			return;
		}
		
		
		// The four values are read raw here and normalised below, so a missing parameter is stored
		// as an empty string rather than causing a null to be written.
		String host = request.getParameter("httpProxyHost");
		String port = request.getParameter("httpProxyPort");
		String user = request.getParameter("httpProxyUser");
		String password = request.getParameter("httpProxyPassword");

		// Some basic validation first 
		host = (host==null?"":host);
		// A port that FileUtil.isNumeric rejects is replaced by an empty string; for example "80a"
		// is saved as "", which later reads back as port 0.
		port = (port==null || FileUtil.isNumeric(port)==false) ? "" : port;
		user = (user==null?"":user);
		password = (password==null?"":password);

		try {
			// Each key is first updated with setConfigValue; only when that returns false is it
			// added with addConfigValue and the short type code given.
			if ( AppConfig.getInstance().setConfigValue("httpProxyHost", host ) == false ){
				AppConfig.getInstance().addConfigValue("httpProxyHost", host, (short) 1 );
			}
			if ( AppConfig.getInstance().setConfigValue("httpProxyPort", port) == false ){
				AppConfig.getInstance().addConfigValue("httpProxyPort", port, (short) 2);
			}
			if ( AppConfig.getInstance().setConfigValue("httpProxyUser", user) == false  ){
				AppConfig.getInstance().addConfigValue("httpProxyUser", user, (short) 1);
			}
			if ( AppConfig.getInstance().setConfigValue("httpProxyPassword", password) == false ){
				AppConfig.getInstance().addConfigValue("httpProxyPassword", password, (short) 1);
			}
			
			/*
			 * Set the properties so that all URL calls are reflective of these settings
			 */
			if (AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 && AppConfig.getInstance().getIntValue("httpProxyPort", 0) > 0 ) {
				// The proxy is applied from the values read back from AppConfig, not from the
				// local variables, and only when the host is non-empty and the port is above 0; an
				// emptied port reads back as 0, so FileUtil.setProxy is not called.
				FileUtil.setProxy(
						AppConfig.getInstance().getStringValue("httpProxyHost"),
						AppConfig.getInstance().getIntValue("httpProxyPort", 0), 
						-1, 
						"", 
						AppConfig.getInstance().getStringValue("httpProxyUser", ""), 
						AppConfig.getInstance().getStringValue("httpProxyPassword", "")					
						);
			}
			
			// The configuration is persisted once, after all four keys have been updated and the
			// proxy applied.
			AppConfig.getInstance().saveConfig();
		
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));

			// Every successful save ends on the settings page, which shows the values just stored.
			loadSettingsAttributes();

		}  
		catch (InvalidInputException e) {
			// An InvalidInputException from any config call is logged at level 40000 and answered
			// with the internal server error page instead of the settings page.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}

	
	/**
	 * Writes the network parameters to the network settings file.
	 * 
	 * @param ipAddress   the static IP address
	 * @param netMask     the netmask
	 * @param gatewayIP   the gateway ip address
	 * @param dnsServerIP the ip address of the DNS server
	 * @return true when the file was written
	 */
	public boolean writeToNetworkInterfaces(String ipAddress, String netMask, String gatewayIP, String dnsServerIP) {
		if (containsControlCharacter(ipAddress, netMask, gatewayIP, dnsServerIP)) {
			LoggingFW.log(40000, this, "Network settings must not contain line breaks or control characters");
			return false;
		}
		FileWriter fw;
		try {
			// The writer opens in overwrite mode (append is false), so each call replaces the
			// whole file rather than adding to it.
			fw = new FileWriter(StringDecoder.decode(""), false);
			BufferedWriter bw = new BufferedWriter(fw);
			// Each value goes on its own line after its label; the control character check above
			// is what keeps every value confined to that one line.
			bw.write(StringDecoder.decode("") + ipAddress + "\n" + StringDecoder.decode("") + netMask + "\n" + StringDecoder.decode("") + gatewayIP + "\n" + StringDecoder.decode("") + dnsServerIP + "\n");
			bw.close();
		} catch (IOException e) {
			// On an IOException the failure is logged and false is returned, which makes
			// applyNetworkSettings skip the system command.
			LoggingFW.log(40000, this, StringDecoder.decode(""));
			return false;
		}

		return true;
	}

	/**
	 * Returns true as soon as any character of any value is an ISO control character (U+0000 to
	 * U+001F or U+007F to U+009F), which covers line feed, carriage return and tab; null values
	 * are skipped rather than rejected.
	 */
	private static boolean containsControlCharacter(String... values) {
		for (String value : values) {
			if (value == null) {
				continue;
			}
			for (int i = 0; i < value.length(); i++) {
				if (Character.isISOControl(value.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Collects the repository list, the summarised report for a number of hours, and the active
	 * jobs, then dispatches to the dashboard JSP.
	 */
	private void showDashboard(){
		UserManager um = UserManagerFactory.getInstance().createUserManager();
		// Reduce repository paths to their drive letters
		if(OsDetector.isCategoryZero()) {
			// On this OS category the repositories are reduced to their distinct drive roots
			// through normalizeDrivePath, so "d:\data" and "D:\other" both become the single entry
			// "D:\".
			Set<String> uniquePaths = new HashSet<String>();
			Set<String> repNames = um.getAllRepositories();
			// A null repository set leaves the attribute as an empty set instead of null.
			if(repNames != null) {
				for(String rep : repNames) {
					uniquePaths.add(normalizeDrivePath(rep));
				}
			}
			request.setAttribute(StringDecoder.decode(""), uniquePaths);
		}else { 
			// Return as is
			request.setAttribute(StringDecoder.decode(""), um.getAllRepositories());
		}

		// The window comes from the summarized.report.hours system property; FileUtil.toInt turns
		// it into a number with 48 as its fallback.
		String strHours = System.getProperty("summarized.report.hours", StringDecoder.decode(""));
		int hours = FileUtil.toInt(strHours, 48);
		ReportGenerator r = new ReportGenerator();

		// The report is built for the parsed hour count, while the attribute below carries the raw
		// property text, so the page shows the string that was configured.
		List soSummaryObjects = r.buildReport(hours);
		request.setAttribute(StringDecoder.decode(""), soSummaryObjects);	
		request.setAttribute(StringDecoder.decode(""), strHours);

		// The active jobs and the history length come from the ThroughputMonitor singleton; the
		// hour count is turned into a string by appending "".
		request.setAttribute(
				StringDecoder.decode(""), ThroughputMonitor.getInstance().getActiveJobs());
		request.setAttribute(
				"",ThroughputMonitor.getInstance().getHistoryHours()+"");

		// The dashboard is the final fallback of dealWithIt, including requests without a command.
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Show status
	 */
	private void showStatus(boolean isRecent){
		// The recent view shows the recent request entries together with the AccessGuard details;
		// the archived view shows only the archived entries and sets its flag attribute to
		// "false".
		if (isRecent){
			request.setAttribute(StringDecoder.decode(""), RequestTracker.getInstance().getRecentEntries());
			request.setAttribute(StringDecoder.decode(""), AccessGuard.getInstance().getDetails());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), RequestTracker.getInstance().getArchivedEntries());
			request.setAttribute(StringDecoder.decode(""), "false");			
		}

		// Both views dispatch to the same JSP and are told apart only by the attributes set above.
		dispatchToJsp(StringDecoder.decode(""));	
	}

	/**
	 * Tests the LDAP settings by looking up the given user.
	 * 
	 * If LDAP is not enabled, the settings screen is simply shown again.
	 * 
	 */
	private void testLdapConnection(){

		// The user name is taken from the uid parameter and passed unchanged to the LDAP lookup.
		String userName = request.getParameter("uid");			
		String password = request.getParameter("");

		// If LDAP is disabled, then do nothing
		if ( LdapConfig.getInstance().isEnabled() == false){
			// When LDAP is disabled no lookup is attempted; an attribute is set and the settings
			// page is shown again.
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			loadSettingsAttributes();
			return;
		} 

		// Attempt to log in
		try {
			// lookupUser fills this buffer with the failure reason, and the page shows that text
			// when the lookup returns null.
			StringBuffer reason = new StringBuffer();					

			// The client address from ClientIpResolver is passed along with the credentials, so
			// the lookup sees the address of the administrator running the test.
			if ( LdapConfig.getInstance().lookupUser(userName, password, ClientIpResolver.getClientAddress(request), reason) == null ){
				request.setAttribute(StringDecoder.decode(""), reason.toString());
				loadSettingsAttributes();
			} 

			else { // User was authenticated successfully. 
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				loadSettingsAttributes();
			}
		} 
		catch (Exception e){
			// Any exception is caught, and its class name and message are put on the page; every
			// branch of this method ends by showing the settings page.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + e.getClass().getName() + StringDecoder.decode("")+ e.getMessage());
			loadSettingsAttributes();
		}	
	}

	/**
	 * Saves the security settings.
	 */
	private void saveSecuritySettings(){	

		/*
		 * Not allowed in this license state
		 */
		if ( BackupScheduler.getInstance().getLicenseState() == 1){
			// In license state 1 no security setting is changed and the settings page is shown
			// again.
			request.setAttribute(
					StringDecoder.decode(""), 
					StringDecoder.decode(""));
			loadSettingsAttributes();
			return;
		}
		
		
		
		
		String adminPassword = request.getParameter(StringDecoder.decode(""));
		String ransomwarefileName = request.getParameter(StringDecoder.decode("")); 
		// Each checkbox flag is true only when its parameter is present and equal to the expected
		// value; an absent parameter, or any other value, gives false.
		boolean lookBackOnly = ((request.getParameter(StringDecoder.decode("")) != null) 
				? (request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")) ? true : false) 
						: false);
		boolean alertWrongPassword = ((request.getParameter("alertInvalidPassword") != null) 
				? (request.getParameter("alertInvalidPassword").equals(StringDecoder.decode("")) ? true : false) 
						: false);
		boolean blockIP = ((request.getParameter("blockIP") != null) 
				? (request.getParameter("blockIP").equals(StringDecoder.decode("")) ? true : false) 
						: false);
		boolean blockUser = ((request.getParameter(StringDecoder.decode("")) != null) 
				? 	(request.getParameter(StringDecoder.decode("")).equals(StringDecoder.decode("")) ? true : false) 
						: false);
		boolean alertManualPathSelection = ((request.getParameter("alertManualPath") != null) 
				? (request.getParameter("alertManualPath").equals(StringDecoder.decode("")) ? true : false) 
						: false);	

		boolean alertWriteToReadOnly = ((request.getParameter("alertWriteToReadOnly") != null) 
				? (request.getParameter("alertWriteToReadOnly").equals(StringDecoder.decode("")) ? true : false) 
						: false);	

		boolean alertReadFromWriteOnly = ((request.getParameter("alertReadFromWriteOnly") != null) 
				? (request.getParameter("alertReadFromWriteOnly").equals(StringDecoder.decode("")) ? true : false) 
						: false);	

		boolean disableCSRFPrevention = ((request.getParameter("disableCSRFPrevention") != null) 
				? (request.getParameter("disableCSRFPrevention").equals(StringDecoder.decode("")) ? true : false) 
						: false);


		/*
		 * Set the properties appropriately
		 */
		System.setProperty(StringDecoder.decode(""), new Boolean(!disableCSRFPrevention).toString());

		// This flag records whether SecurityManager was changed, so its config is saved and file
		// backups run only in that case; the CSRF system property has already been set above and
		// stays set even if a later config call fails.
		boolean bNeedToSave = false;
		// The admin password is changed only when the field is not blank after trimming; an empty
		// or whitespace-only field keeps the current password.
		if ( adminPassword != null && adminPassword.trim().length() > 0 ){
			SecurityManager.getInstance().alterPwd("admin", adminPassword, "");
			bNeedToSave = true;
		}

		// IP restriction 2 is rewritten only when its loopback state differs from the checkbox;
		// for example, a current "localhost" with the box unchecked becomes "".
		if ( (SecurityManager.getInstance().getIPRestriction(2).equals("localhost")) != lookBackOnly ){
			SecurityManager.getInstance().alterIPRestriction(2, lookBackOnly ? "localhost" : "");
			bNeedToSave = true;
		}	

		// SecurityManager.saveConfig is followed by BackupScheduler.runFileBackups, so the changed
		// security file is included in the backups.
		if(bNeedToSave){
			SecurityManager.getInstance().saveConfig();
			BackupScheduler.getInstance().runFileBackups();
		}

		// 
		// Save general settings
		//
		try{

			// Each alert flag is stored as the text "true" or "false", and added with type code 4
			// when setConfigValue reports failure.
			boolean bSuccess = AppConfig.getInstance().setConfigValue("alertInvalidPassword", alertWrongPassword + "" );
			if ( bSuccess == false ){
				AppConfig.getInstance().addConfigValue("alertInvalidPassword", alertWrongPassword + "", (short) 4);
			}

			bSuccess = AppConfig.getInstance().setConfigValue("blockIP", blockIP + "" );
			if ( bSuccess == false ){
				AppConfig.getInstance().addConfigValue("blockIP", blockIP + "", (short) 4);
			}

			bSuccess = AppConfig.getInstance().setConfigValue("alertManualPath", alertManualPathSelection + "" );
			if ( bSuccess == false ){
				AppConfig.getInstance().addConfigValue("alertManualPath", alertManualPathSelection + "", (short) 4);
			}

			bSuccess = AppConfig.getInstance().setConfigValue("alertWriteToReadOnly", alertWriteToReadOnly + "" );
			if ( bSuccess == false ){
				AppConfig.getInstance().addConfigValue("alertWriteToReadOnly", alertWriteToReadOnly + "", (short) 4);
			}

			bSuccess = AppConfig.getInstance().setConfigValue("alertReadFromWriteOnly", alertReadFromWriteOnly + "" );
			if ( bSuccess == false ){
				AppConfig.getInstance().addConfigValue("alertReadFromWriteOnly", alertReadFromWriteOnly + "", (short) 4);
			}

			bSuccess = AppConfig.getInstance().setConfigValue("disableCSRFPrevention", disableCSRFPrevention + "" );
			if ( bSuccess == false ){
				AppConfig.getInstance().addConfigValue("disableCSRFPrevention", disableCSRFPrevention + "", (short) 4);
			}			

			// Block Users?
			AppConfig.getInstance().setConfigValue("BlockUserForIncorrectPasswords", blockUser + "", (short) 4);

			// Apply user blocking to the request tracker
			RequestTracker.getInstance().setEnabled(blockUser);

			// Ransomware file name
			if(AppConfig.getInstance().isConfigured("RansomwareFileName") == true){
				// An already configured ransomware file name is always overwritten; an
				// unconfigured one is added only when the submitted name is non-empty.
				AppConfig.getInstance().setConfigValue("RansomwareFileName", ransomwarefileName);
			}
			else if(!ransomwarefileName.isEmpty()){
				AppConfig.getInstance().addConfigValue("RansomwareFileName", ransomwarefileName, (short) 1);
			}
			
			// All general settings are persisted together here, after the in-memory updates and
			// the RequestTracker change.
			AppConfig.getInstance().saveConfig();

			//Prepare for the next display
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			// On success the settings page is shown again with the values just stored.
			loadSettingsAttributes();

		} catch (InvalidInputException e) {
			// A config failure is logged at level 40000 and answered with the internal server
			// error page.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}

	}


	/**
	 * Removes a record from the request history or the blocked IP list
	 * @param isAccessGuard | TRUE if entry is to be removed from ban feature list (AccessGuard),
	 * 						  FALSE if it is to be removed from the recent history. Applies only when isRecent is TRUE.
	 * @param isRecent		| TRUE if the item to be removed is a recent one, for which the
	 * 						  subsequent display is also on the recent page. FALSE removes an archived record.
	 */
	private void manageRepositoryEntry(boolean isAccessGuard, boolean isRecent){
		// For recent entries, isAccessGuard chooses between the AccessGuard list and the recent
		// request history; archived removals ignore isAccessGuard and always go to the archived
		// history.
		if (isRecent){
			String entry = request.getParameter("");
			if (isAccessGuard) {
				AccessGuard.getInstance().removeEntry(entry);
			} else {
				RequestTracker.getInstance().removeRecentEntry(entry);
			}
			// After a recent removal the recent view is shown, so the list reflects the change.
			showStatus(true);
			return;
		}

		// The archived removal is followed by the archived view.
		RequestTracker.getInstance().removeArchivedEntry(request.getParameter(""));
		showStatus(false);
	}

	/**
	 * Main overview will focus on system information
	 */
	private void showOverview() {
		// Shows the first valid address, the first netmask and the first DNS server; an empty
		// string stands in when a list is null or empty.
		List masks = NetworkUtils.getNetmasks();
		request.setAttribute(StringDecoder.decode(""), NetworkUtils.getFirstValidAddress());
		if ( masks != null && masks.size() != 0 ){
			request.setAttribute(StringDecoder.decode(""), masks.get(0));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");
		}

		List dnsServers = NetworkUtils.getDnsServers();
		if (dnsServers == null || dnsServers.size() == 0 ){
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""), dnsServers.get(0));
		}
		// All DNS servers known to DnsLookup are also shown, joined by single spaces.
		request.setAttribute(StringDecoder.decode(""), DnsLookup.joinServers(" "));

		// dealWithIt shows this page for every command except the network apply while the config
		// file exists.
		dispatchToJsp(StringDecoder.decode(""));		
	}

	/**
	 * Load mail settings 
	 */
	private void showMailSettings(){
		// A breadcrumb is added before the mail page attributes are filled.
		addBreadcrum(
				new BreadcrumbHolder(
						StringDecoder.decode(""),
						StringDecoder.decode(""),
						StringDecoder.decode("")),
						StringDecoder.decode(""));	

		// Only the first smtpServer suffix that matches sets its attribute; a null server sets
		// neither.
		String smtpServer = AppConfig.getInstance().getStringValue("smtpServer");
		if ( smtpServer != null && smtpServer.endsWith(StringDecoder.decode("")) ){
			request.setAttribute(StringDecoder.decode(""), "");
		} 
		else if ( smtpServer != null && smtpServer.endsWith(StringDecoder.decode("")) ){
			request.setAttribute(StringDecoder.decode(""), "");
		}
		// Sender and recipient are both pre-filled with the admin email, so by default the test
		// email goes from the admin address to itself.
		request.setAttribute("sender", AppConfig.getInstance().getStringValue("adminEmail"));
		request.setAttribute("recipient", AppConfig.getInstance().getStringValue("adminEmail"));

		// The admin address is formatted by Mailer.formatAddress before it is shown.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + Mailer.formatAddress(AppConfig.getInstance().getStringValue("adminEmail")));

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		// sendTestEmail also ends here, so the result of a test is shown on this page.
		dispatchToJsp(StringDecoder.decode(""));		
	}

	/**
	 * File in the config folder which, while present, makes the overview page show.
	 */
	private File getConfigFile() {
		// While this file exists in the config folder, dealWithIt shows the overview;
		// applyNetworkSettings deletes it after writing the network file.
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.decode(""));
	}

	/**
	 * Returns "" for null and leaves unchanged any path shorter than 4 characters or without a
	 * colon as its second character, such as "/home/x"; otherwise it returns the first three
	 * characters in upper case, so "d:\backup" becomes "D:\".
	 */
	private String normalizeDrivePath(String path) {
		if(path == null) {
			return "";
		}
		// The path isn't even long enough to decipher the drive letter. Since it isn't null, just return the path as-is
		if(path.length() < 4) {
			return path;
		}
		if(path.charAt(1) != ':') {
			// No drive letter, carry on
			return path;
		}
		return path.substring(0, 3).toUpperCase();
	}

	@Override
	protected void dealWithIt() {
		// The serial number is looked up under a key resolved by FileUtil.resolveKey; a blank
		// value or license type 0 sends the request to another page through the worker, and no
		// command is handled.
		String serialNumber = AppConfig.getInstance().getStringValue(FileUtil.resolveKey(StringDecoder.decode("")), "");
		if (serialNumber == null || serialNumber.trim().length() == 0 || new LicenseManager().getLicenseType() == 0) {
			worker.dispatch(FileUtil.resolveKey(StringDecoder.decode("")), request, response);
		} 
		else {							

			// A missing command parameter is null, which fails every comparison below and ends on
			// the dashboard.
			String cmd = request.getParameter(StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			// The network apply command is tested before the config file check, so it can run
			// while the file exists; while the file exists, every other command shows the overview
			// instead.
			if (cmd != null && cmd.equals(StringDecoder.decode(""))) {
				applyNetworkSettings();
			} else if (getConfigFile().exists()) {
				showOverview();
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){
				loadSettingsAttributes();
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){
				savePortSettings();			// Save general settings
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){
				saveSmtpSettings();			// save smtp settings			
			} else if(cmd != null && cmd.equals(StringDecoder.decode(""))){
				saveSecuritySettings();
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){
				saveProxySettings();			// save proxy related information
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){
				showStatus(true);
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){				
				showStatus(false);
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){										
				manageRepositoryEntry(false, true);
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){
				manageRepositoryEntry(true, true);
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){										
				manageRepositoryEntry(false, false);
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){
				saveLdapSettings();
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){
				testLdapConnection();
			} else if (cmd != null && cmd.equals("usps")){
				// The literal command "usps" opens the mail settings page.
				showMailSettings();
			} else if (cmd != null && cmd.equals(StringDecoder.decode(""))){
				sendTestEmail();
			} else {
				showDashboard();
			}
		}
	}

	
	/**
	*
	* Validates and saves the LDAP settings.
	* 
	*/
	private void saveLdapSettings() {

		// Validation messages are collected in this buffer, so all missing fields are reported
		// together rather than only the first one.
		StringBuffer sb = new StringBuffer();
		
		if ( request.getParameter(StringDecoder.decode("")) == null || request.getParameter(StringDecoder.decode("")).isEmpty()) {
			sb.append(StringDecoder.decode(""));
		}
		
		if (request.getParameter(StringDecoder.decode("")) == null || request.getParameter(StringDecoder.decode("")).isEmpty()) {
			sb.append(StringDecoder.decode(""));
		}
		
		// The LDAP type is written to the LdapConfig singleton before validation finishes, so a
		// request that fails validation still changes the in-memory type, although saveConfig is
		// not called.
		LdapConfig.getInstance().setLdapType(  (request.getParameter("ldapType").equals( StringDecoder.decode("")) ? "ltActiveDirectory" : "ltGeneric" ) );			
		// Only the Active Directory type requires the extra parameter checked here.
		if (LdapConfig.getInstance().getLdapType().equals("ltActiveDirectory")  &&
				(request.getParameter(StringDecoder.decode("")) == null || request.getParameter(StringDecoder.decode("")).isEmpty()) ) {
			sb.append(StringDecoder.decode(""));
		}

		// If any message was collected, it is wrapped and shown, and none of the remaining LDAP
		// fields are set or saved.
		if (sb.length() > 0) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode("") + sb.toString() + StringDecoder.decode(""));
			loadSettingsAttributes();
			return;
		}

		LdapConfig.getInstance().setAdDomain(request.getParameter(StringDecoder.decode("")));
		LdapConfig.getInstance().setAdHost(request.getParameter(StringDecoder.decode("")));
		LdapConfig.getInstance().setBaseDN(request.getParameter(StringDecoder.decode("")));
		// A missing umask parameter is stored as an empty string.
		LdapConfig.getInstance().setUmask(request.getParameter(StringDecoder.decode("")) == null? "" :request.getParameter(StringDecoder.decode("")) );
		// The maximum number of repositories per user falls back to 0 through FileUtil.toInt.
		LdapConfig.getInstance().setMaxRepositoriesPerUser(FileUtil.toInt(request.getParameter(StringDecoder.decode("")),0));
		LdapConfig.getInstance().setAutoCreateRepository( request.getParameter("")!= null);	
		LdapConfig.getInstance().setDefaultRepository(request.getParameter(StringDecoder.decode("")));		
		// LDAP counts as enabled when the checkbox parameter is present, whatever its value.
		LdapConfig.getInstance().setEnabled(request.getParameter(StringDecoder.decode(""))!= null);	

		LdapConfig.getInstance().setRdnAttr(request.getParameter("rdnattr"));
		LdapConfig.getInstance().setUnattr(request.getParameter("unattr"));
		LdapConfig.getInstance().setUoFilter(request.getParameter("uofilter"));
		
		// The new LDAP settings are persisted before the settings page is shown again.
		LdapConfig.getInstance().saveConfig();
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		loadSettingsAttributes();		
	}


	
	/**
	 * Saves the SMTP related settings
	 */
	private void saveSmtpSettings(){

		/*
		 * Not allowed in this license state
		 */
		if ( BackupScheduler.getInstance().getLicenseState() == 1){
			// In license state 1 no SMTP value is written and the settings page is shown again.
			request.setAttribute(
					StringDecoder.decode(""), 
					StringDecoder.decode(""));
			loadSettingsAttributes();
			return;
		}
		
		
		
		
		String adminemail = request.getParameter("adminEmail");
		String smtpServer = request.getParameter("smtpServer");
		String smtpPort = request.getParameter("");
		String smtpUser = request.getParameter("");
		String smtpPassword = request.getParameter("smtpPassword");
		String smtpSecurity = request.getParameter("smtpSecurity");
		// These two flags are true whenever their parameter is present, unlike the security flags,
		// which also compare the value.
		boolean sendOnBehalfOf = (request.getParameter(StringDecoder.decode("")) != null) ? true: false; 		 
		boolean useWebSmtp = ((request.getParameter("useWebSmtp") != null) ? true: false);

		try{

			boolean bSuccess = false;

			// 
			// Save admin settings
			//
			if (AppConfig.getInstance().setConfigValue("adminEmail", adminemail+"") == false) {
				// Appending "" turns a missing parameter into the text "null" before it is stored.
				AppConfig.getInstance().addConfigValue("adminEmail", adminemail+"", (short) 1);
			}	

			// The return values of these calls are ignored, so unlike adminEmail there is no
			// addConfigValue fallback for these keys.
			AppConfig.getInstance().setConfigValue("smtpServer", smtpServer);
			AppConfig.getInstance().setConfigValue("", smtpPort);
			AppConfig.getInstance().setConfigValue("", smtpUser);
			AppConfig.getInstance().setConfigValue("smtpPassword", smtpPassword);
			AppConfig.getInstance().setConfigValue("smtpSecurity", smtpSecurity);

			// The result is kept in bSuccess, and a failed set adds the key with type code 4.
			if ( (bSuccess = AppConfig.getInstance().setConfigValue("SendEmailsOnBehalfOf", sendOnBehalfOf + "" )) == false){
				// Add the property when it could not be set
				AppConfig.getInstance().addConfigValue("SendEmailsOnBehalfOf", sendOnBehalfOf + "", (short) 4);
			}	

			// Web SMTP
			AppConfig.getInstance().setConfigValue("useWebSmtp", useWebSmtp + "");

			// All SMTP keys are persisted together after the in-memory updates.
			AppConfig.getInstance().saveConfig();

			// On success an attribute is set and the settings page shows the stored SMTP values.
			request.setAttribute(StringDecoder.decode(""),
					StringDecoder.decode(""));
			loadSettingsAttributes();

		} 

		catch (InvalidInputException e) {
			// A config failure is logged at level 40000 and answered with the internal server
			// error page.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}

	}	
	

	/**
	 * Tests to see if the we can send a test email
	 */
	private void sendTestEmail(){
		// Sender and recipient come from the mail page, where showMailSettings pre-fills both with
		// the admin email.
		String sentFrom = request.getParameter("sender");
		String sentTo = request.getParameter("recipient");

		// Both addresses are logged at level 20000 before the send is attempted.
		LoggingFW.log(20000, this, StringDecoder.decode("") + sentTo + StringDecoder.decode("") + sentFrom);		

		// The body includes the client address reported by ClientIpResolver.
		String body = StringDecoder.decode("") + ClientIpResolver.getClientAddress(request);
		try {			
			MailSender m = new MailSender();
			// The mail goes out through MailSender; a VelroniaException from it is caught below.
			m.sendMail(sentFrom, "", sentTo, "", "", StringDecoder.decode(""), body
					, null, false, false, true);

			// On success an attribute is set for the mail page to show.
			request.setAttribute(
					StringDecoder.decode(""), 
					StringDecoder.decode(""));
		} catch (VelroniaException e) {

			// On failure the exception message, with a prefix, is placed in errorMsg.
			request.setAttribute("errorMsg", StringDecoder.decode("") + e.getMessage());
		}

		// Both outcomes end on the mail settings page.
		showMailSettings();
	}
	


	/**
	 * Writes the network settings, runs the system command that applies them
	 * and removes the config file that triggers the overview.
	 */
	private void applyNetworkSettings() {
		// The four network values are read from the request and passed to
		// writeToNetworkInterfaces, which refuses any of them that contains control characters.
		String ipAddress = request.getParameter(StringDecoder.decode(""));
		String netMask = request.getParameter(StringDecoder.decode(""));
		String gatewayIP = request.getParameter(StringDecoder.decode(""));
		String dnsServerIP = request.getParameter(StringDecoder.decode(""));

		if(netMask != null) {
			netMask.equals(StringDecoder.decode(""));
		}

		// Take a backup of the file
		File f = new File(StringDecoder.decode(""));
		// An existing network file is renamed to the backup name after any older backup is
		// deleted, so only one backup copy is kept.
		if (f.exists() == true) {

			File backupFile = new File(f.getAbsolutePath() + StringDecoder.decode(""));
			if (backupFile.exists() == true)
				backupFile.delete();
			f.renameTo(backupFile);
		}	

		// Attempt to write to the file
		if (writeToNetworkInterfaces(ipAddress, netMask, gatewayIP, dnsServerIP))
			runSystemCommand();

		// The config file is deleted whether or not the write succeeded, so the overview is no
		// longer forced on later requests.
		getConfigFile().delete();

		// The settings page is shown after the network apply, not the overview.
		loadSettingsAttributes();

	}

	/**
	 * Runs the command that applies the written network settings
	 */
	private void runSystemCommand() {
		// The command is a fixed two-element array; no request value is passed to it.
		String[] commandList = {StringDecoder.decode(""), StringDecoder.decode("")};
		int errorCode = 0;

		ProcessRunner prog = new ProcessRunner();

		// captureOutput runs the command and returns its exit code; the two null arguments are
		// passed unchanged.
		errorCode = prog.captureOutput(commandList, null, null);

		if (errorCode != 0) {
			// A non-zero exit code is only logged at level 20000, and the caller is not told about
			// it.
			LoggingFW.log(20000, this, StringDecoder.decode("") + errorCode);
		}

	}

	/**
	 * Loads the attributes of the settings page and shows it
	 */
	private void loadSettingsAttributes() {
		// Every save and test path ends here, so this method decides what the settings page shows
		// after each change.
		addBreadcrum(StringDecoder.decode(""));

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		// Ports are shown as strings, with 0 when a port is not configured.
		request.setAttribute("httpPort", AppConfig.getInstance().getIntValue("httpPort", 0)+"");
		request.setAttribute("httpPort2", AppConfig.getInstance().getIntValue("httpPort2", 0)+"");
		request.setAttribute("httpPortSSL", AppConfig.getInstance().getIntValue("httpPortSSL", 0)+"");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("preferredHostNameForClients", "")+"");
		request.setAttribute("", AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");

		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("SendEmailsOnBehalfOf") ? StringDecoder.decode("") : "");
		
		// SMTP info
		request.setAttribute("smtpServer", AppConfig.getInstance().getStringValue("smtpServer", ""));
		// The port attribute defaults to 25 when the key is missing.
		request.setAttribute("", AppConfig.getInstance().getIntValue("", 25)+"");
		request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
		request.setAttribute("smtpPassword", AppConfig.getInstance().getStringValue("smtpPassword", ""));
		// The SMTP security mode defaults to "None".
		request.setAttribute("smtpSecurity", AppConfig.getInstance().getStringValue("smtpSecurity", "None") );
		request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail", ""));
		request.setAttribute("disableCSRFPrevention", (AppConfig.getInstance().getStringValue("disableCSRFPrevention", "false").equals(StringDecoder.decode("")) ? StringDecoder.decode(""): ""));
		// The loopback checkbox state is read from SecurityManager IP restriction 2, the same
		// restriction that saveSecuritySettings compares with "localhost".
		request.setAttribute(StringDecoder.decode(""), (SecurityManager.getInstance().getIPRestriction(2)).equals("localhost")? StringDecoder.decode("") : "");	
		request.setAttribute("alertInvalidPassword", (AppConfig.getInstance().getStringValue("alertInvalidPassword", StringDecoder.decode("")).equals(StringDecoder.decode(""))? StringDecoder.decode("") : ""));
		request.setAttribute("blockIP", (AppConfig.getInstance().getStringValue("blockIP", StringDecoder.decode("")).equals(StringDecoder.decode(""))? StringDecoder.decode("") : ""));
		request.setAttribute(StringDecoder.decode(""), (AppConfig.getInstance().getBooleanValue("BlockUserForIncorrectPasswords")? StringDecoder.decode("") : ""));
		request.setAttribute("alertManualPath", (AppConfig.getInstance().getStringValue("alertManualPath", StringDecoder.decode("")).equals(StringDecoder.decode(""))? StringDecoder.decode("") : ""));

		request.setAttribute("alertWriteToReadOnly", (AppConfig.getInstance().getStringValue("alertWriteToReadOnly", "false").equals(StringDecoder.decode(""))? StringDecoder.decode("") : ""));
		request.setAttribute("alertReadFromWriteOnly", (AppConfig.getInstance().getStringValue("alertReadFromWriteOnly", "false").equals(StringDecoder.decode(""))? StringDecoder.decode("") : ""));

		request.setAttribute("useWebSmtp", AppConfig.getInstance().getBooleanValue("useWebSmtp") ? StringDecoder.decode("") : "");

		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("RansomwareFileName", ""));

		request.setAttribute("httpProxyHost", AppConfig.getInstance().getStringValue("httpProxyHost", ""));
		request.setAttribute("httpProxyPort", AppConfig.getInstance().getStringValue("httpProxyPort", ""));
		request.setAttribute("httpProxyPortSSL", AppConfig.getInstance().getStringValue("httpProxyPortSSL", ""));
		request.setAttribute("httpProxyHostBypass", AppConfig.getInstance().getStringValue("httpProxyHostBypass", ""));
		request.setAttribute("httpProxyUser", AppConfig.getInstance().getStringValue("httpProxyUser", ""));
		request.setAttribute("httpProxyPassword", AppConfig.getInstance().getStringValue("httpProxyPassword", ""));

		// This attribute depends on whether more than one user exists at level 2.
		request.setAttribute(StringDecoder.decode(""), (SecurityManager.getInstance().getUserCountForALevel(2) > 1 ? StringDecoder.decode("") : "false") );
		// Both maximum auth error limits are shown with their own defaults when the keys are
		// missing.
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("maxAuthErrorsAllowed", StringDecoder.decode("")));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("maxAuthErrorsAllowed4Users", StringDecoder.decode("")));

		// Show the proxy settings when a proxy host is set or when the request asks for them
		if ( AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 ||
				request.getParameter(StringDecoder.decode("")) != null){
			// The proxy section is shown when a proxy host is stored or when the request carries
			// the parameter checked above.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		//Load LDAP information
		// -----------------------------------------------------------
		if ( LdapConfig.getInstance().getDefaultRepository() == null || LdapConfig.getInstance().getDefaultRepository().isEmpty()) {
			// When LdapConfig has no default repository, defaultRepPath is tried, then
			// LastRepositoryPath.
			String s = AppConfig.getInstance().getStringValue("defaultRepPath", "");
			if (s == null || s.isEmpty() ) {
				s = AppConfig.getInstance().getStringValue("LastRepositoryPath");
			}
			// The fallback is written into LdapConfig in memory only; it is persisted only when a
			// later LDAP save submits it.
			LdapConfig.getInstance().setDefaultRepository(s);
		}
		
		request.setAttribute(StringDecoder.decode(""), LdapConfig.getInstance().isEnabled() ? StringDecoder.decode("") : "");
		// The two LDAP types are mapped back to the values the form's type selector uses.
		String ldapType = LdapConfig.getInstance().getLdapType();
		request.setAttribute("ldapType", ldapType.equals("ltActiveDirectory") ? StringDecoder.decode("") : StringDecoder.decode("") );	
		request.setAttribute(StringDecoder.decode(""), LdapConfig.getInstance().getAdHost());
		request.setAttribute(StringDecoder.decode(""), LdapConfig.getInstance().getBaseDN());
		request.setAttribute(StringDecoder.decode(""), LdapConfig.getInstance().getAdDomain());
		
		request.setAttribute("unattr", LdapConfig.getInstance().getUnattr());
		request.setAttribute("rdnattr", LdapConfig.getInstance().getRdnAttr());
		request.setAttribute("uofilter", LdapConfig.getInstance().getUoFilter());
		
		request.setAttribute(StringDecoder.decode(""), LdapConfig.getInstance().getDefaultRepository());
		request.setAttribute(StringDecoder.decode(""), LdapConfig.getInstance().getMaxRepositoriesPerUser()+"");
		request.setAttribute(StringDecoder.decode(""), LdapConfig.getInstance().getUmask());
		request.setAttribute(StringDecoder.decode(""), LdapConfig.getInstance().isAutoCreateRepository() ? StringDecoder.decode("") : "");
		
		
		// The page is dispatched only after all attributes above are set.
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Saves the settings related to ports
	 *
	 */
	private void savePortSettings(){
		// In license state 1 no port or host setting is written and the settings page is shown
		// again.
		if(com.velronia.syncrify.backup.BackupScheduler.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.decode(""), 
					StringDecoder.decode(""));
			loadSettingsAttributes();
			return;
		}

		String httpPort = request.getParameter("httpPort");
		String httpPort2 = request.getParameter("httpPort2");
		String httpSSLPort = request.getParameter("httpPortSSL");
		String preferredHostName = request.getParameter(StringDecoder.decode(""));
		// The loopback flag is true when its parameter is present; the stored flag is compared
		// with it to decide whether maintenance runs at the end.
		boolean lookBackOnly = (request.getParameter("") != null);
		boolean lookBackOnlySameAsOld = (AppConfig.getInstance().getBooleanValue("") == lookBackOnly);


		// Port numbers must only be numbers
		if (FileUtil.isNumeric(httpPort) == false || FileUtil.isNumeric(httpPort2)== false
				|| FileUtil.isNumeric(httpSSLPort)== false) {
			// If any one of the three ports fails FileUtil.isNumeric, the whole save is rejected
			// and nothing is stored.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			loadSettingsAttributes();	
			return;
		}

		// Preferred host name must be a valid URL
		try {
			// The preferred host name must parse as a URL, so a bare host name without a scheme
			// throws MalformedURLException; after parsing, it is reduced to its host part by
			// FileUtil.extractHost.
			if (preferredHostName != null && preferredHostName.isEmpty() == false) {
				new URL(preferredHostName);
				preferredHostName = FileUtil.extractHost(preferredHostName);
			}
		} catch (MalformedURLException e) {
			// An invalid URL rejects the save before any value is written.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			loadSettingsAttributes();	
			return;
		}		

		// This flag is set when any of the three submitted ports differs from the stored value,
		// and it chooses which message the page shows.
		boolean bPortChangededNeedForce = false;
		// Has port changed? Notify the user
		if ( AppConfig.getInstance().getLongValue("httpPort") != Integer.parseInt(httpPort) ||
				AppConfig.getInstance().getLongValue("httpPort2") != Integer.parseInt(httpPort2) ||
				AppConfig.getInstance().getLongValue("httpPortSSL") != Integer.parseInt(httpSSLPort)){

			// A changed port sets the extra attributes below that tell the user about the change.
			bPortChangededNeedForce = true;

		}

		try {
			// bSuccess only takes the result of each set call, so the matching add can run when a
			// key cannot be set.
			boolean bSuccess = false;

			// 
			// Save General Settings
			//
			AppConfig.getInstance().setConfigValue("httpPort", httpPort);
			AppConfig.getInstance().setConfigValue("httpPort2", httpPort2);
			AppConfig.getInstance().setConfigValue("httpPortSSL", httpSSLPort);
			// The loopback flag is stored as "true" or "false", and added with type code 4 when
			// the set fails.
			if ( (bSuccess = AppConfig.getInstance().setConfigValue("", lookBackOnly + "")) == false){
				AppConfig.getInstance().addConfigValue("", lookBackOnly + "", (short) 4);
			}
			// The host name is stored after extractHost has reduced it, or as submitted when it
			// was empty or null.
			if ( (bSuccess = AppConfig.getInstance().setConfigValue("preferredHostNameForClients", preferredHostName )) == false){
				AppConfig.getInstance().addConfigValue("preferredHostNameForClients", preferredHostName, (short) 1);
			}			
			// The configuration is saved before the report is written.
			AppConfig.getInstance().saveConfig();

			// Write new report
			ReportWriter r = new ReportWriter();
			// ReportWriter writes a new report after the config save.
			r.writeReport();

			// Changed ports set two attributes; otherwise only one is set.
			if ( bPortChangededNeedForce == true){
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			} else {
				// Prepare for next display	
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
			// The page is rendered before the maintenance step, so the response does not wait for
			// it.
			loadSettingsAttributes();

			// When the loopback flag changed, the method returns here and MaintenanceRunner is not
			// started; it runs asynchronously only when the flag is unchanged.
			if(!lookBackOnlySameAsOld) {
				return;
			}
			(new MaintenanceRunner()).runAsync();

		} catch (InvalidInputException e) {
			// A config failure is logged at level 40000 and answered with the internal server
			// error page.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
			return;
		}
	}
}
