/*
 * Serves the administrator home pages. dealWithIt first checks a license setting and license type,
 * then picks one action from the request's command parameter, and shows the repository report when
 * no command matches. Save actions read form fields, write them into the AppConfig,
 * RepositoryCfgMgr or SecurityManager singletons, persist them, set a message attribute and then
 * call showSettingsPage, which reloads every value from configuration into request attributes
 * before dispatching to a JSP. A marker file from getConfigFile diverts every command except the
 * network-interface save to the network status view until saveNetworkInterfaces deletes it. Most
 * save actions refuse to run while the backup manager reports license state 1.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.access.AccessGuard;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.ProcessRunner;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.util.BreadcrumbHolder;
import com.velronia.sradef.util.RequestTracker;
import com.velronia.syncrify.backup.BackupManager;
import com.velronia.syncrify.users.UserManager;
import com.velronia.syncrify.users.UserManagerFactory;
import com.velronia.syncrify.util.LicenseManager;
import com.velronia.syncrify.util.ActivityMonitor;
import com.velronia.syncrify.util.AdminNotifier;
import com.velronia.syncrify.util.DailyMaintenance;
import com.velronia.syncrify.util.ConfigRefresher;
import com.velronia.syncrify.util.SummaryReportBuilder;
import com.velronia.syncrify.repository.RepositoryCfgMgr;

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
 * Each action reads from and writes to the inherited request and ends by dispatching a page, so
 * only one page is rendered per dealWithIt call.
 */
public class AdminHome extends SyncrifyHandler{
	
	/**
	 * Stores the four proxy form fields in AppConfig and applies the proxy at runtime only when a
	 * host and a positive port are both stored. For example, port "8080" is stored and applied,
	 * while port "abc" is stored as "", reads back as the default 0 and skips setProxy.
	 */
	private void saveProxySettings(){
		// License state 1 blocks the save: only a message attribute is set and the settings page
		// is shown, so nothing is written.
		if (BackupManager.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();
			return ;
		}

		String httpProxyHost 		= request.getParameter("httpProxyHost");
		String httpProxyPort 		= request.getParameter("httpProxyPort");
		String httpProxyUser 		= request.getParameter("httpProxyUser");
		String httpProxyPassword	= request.getParameter("httpProxyPassword");		
				
		// Missing parameters become empty strings so that every key is written with a value and
		// later string reads never see null.
		if (httpProxyHost == null){
			httpProxyHost = "";
		}
		
		if (httpProxyPort == null){
			httpProxyPort = "";
		} else if (CommonUtil.isNumeric(httpProxyPort) == false){
			httpProxyPort= "";
		}
		
		if (httpProxyUser == null){
			httpProxyUser= "";
		}
		
		if (httpProxyPassword == null){
			httpProxyPassword = "";
		}
		
		try{
			// setConfigValue returning false leads to addConfigValue with a type code. In this
			// class, code 2 appears with port values, 4 with true/false flags and 1 with text.
			if (AppConfig.getInstance().setConfigValue("httpProxyHost", httpProxyHost) == false){
				AppConfig.getInstance().addConfigValue("httpProxyHost", httpProxyHost, (short) 1);
			}
			
			if (AppConfig.getInstance().setConfigValue("httpProxyPort", httpProxyPort) == false){
				AppConfig.getInstance().addConfigValue("httpProxyPort", httpProxyPort, (short) 2);
			}
			
			if (AppConfig.getInstance().setConfigValue("httpProxyUser", httpProxyUser) == false){
				AppConfig.getInstance().addConfigValue("httpProxyUser", httpProxyUser, (short) 1);
			}
			
			if (AppConfig.getInstance().setConfigValue("httpProxyPassword", httpProxyPassword) == false){
				AppConfig.getInstance().addConfigValue("httpProxyPassword", httpProxyPassword, (short) 1);
			}
			
			
			// The condition reads the values back from AppConfig instead of the local strings, so
			// the port is checked as a parsed integer with default 0.
			if (AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 && AppConfig.getInstance().getIntValue("httpProxyPort", 0) >0){
				// The third and fourth arguments are passed as -1 and an empty string, and the
				// credentials come from the values just stored.
				CommonUtil.setProxy(AppConfig.getInstance().getStringValue("httpProxyHost"), 
						 AppConfig.getInstance().getIntValue("httpProxyPort", 0),
						 -1,
						 "",
						 AppConfig.getInstance().getStringValue("httpProxyUser", ""), 
						 AppConfig.getInstance().getStringValue("httpProxyPassword", ""));	
			}
			
			// Persisting happens only after all four keys are set. An InvalidInputException from
			// any step jumps to the catch, which leaves the save unpersisted and shows the error
			// page instead of the settings page.
			AppConfig.getInstance().saveConfig();
			
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();
		} catch (InvalidInputException e){
			// Logged at level 40000 with the exception attached, and then the internal server
			// error page replaces the settings page.
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}

	}
	
	/**
	 * Builds the settings page model. Each config value is copied into a request attribute,
	 * numbers are turned into strings by appending "", and true/false settings become either a
	 * fixed attribute value or an empty string for the JSP to test. Missing keys fall back to the
	 * defaults shown, such as 27000, 25 and "None".
	 */
	private void showSettingsPage(){
		
		addBreadcrum(StringDecoder.xorDecode(""));
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
					     
		// getIntValue with default 0 means an unset port shows as "0" instead of empty.
		request.setAttribute("httpPort", AppConfig.getInstance().getIntValue("httpPort", 0) + "");
		request.setAttribute("httpPort2", AppConfig.getInstance().getIntValue("httpPort2", 0) + "");
		request.setAttribute("httpPortSSL", AppConfig.getInstance().getIntValue("httpPortSSL", 0) + "");
		request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getIntValue("", 27000) + "");
		request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue("preferredHostNameForClients", "") + "");
		request.setAttribute("", AppConfig.getInstance().getBooleanValue("")?StringDecoder.xorDecode(""):"");
				
		request.setAttribute("smtpServer", AppConfig.getInstance().getStringValue("smtpServer", ""));
		request.setAttribute("", AppConfig.getInstance().getIntValue("", 25) + "");
		request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
		request.setAttribute("smtpPassword", AppConfig.getInstance().getStringValue("smtpPassword", ""));
		request.setAttribute("smtpSecurity", AppConfig.getInstance().getStringValue("smtpSecurity", "None"));

		request.setAttribute("adminEmail", AppConfig.getInstance().getStringValue("adminEmail", ""));
		// The CSRF flag is stored as text, so a string comparison decides the checkbox, not
		// getBooleanValue.
		request.setAttribute("disableCSRFPrevention", AppConfig.getInstance().getStringValue("disableCSRFPrevention", "false" /*default*/).equals(StringDecoder.xorDecode(""))?StringDecoder.xorDecode(""):"");
		
		// IP restriction slot 2 equal to "localhost" sets the checkbox. saveSecuritySettings
		// toggles the same slot between "localhost" and "".
		request.setAttribute(StringDecoder.xorDecode(""), SecurityManager.getInstance().getIPRestriction(2).equals("localhost")?StringDecoder.xorDecode(""):"");
		request.setAttribute("alertInvalidPassword", AppConfig.getInstance().getStringValue("alertInvalidPassword", StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))?StringDecoder.xorDecode(""):"");
		request.setAttribute("blockIP", AppConfig.getInstance().getStringValue("blockIP", StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))?StringDecoder.xorDecode(""):"");
		request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getBooleanValue("BlockUserForIncorrectPasswords")?StringDecoder.xorDecode(""):"");

		request.setAttribute("alertManualPath", AppConfig.getInstance().getStringValue("alertManualPath", StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""))?StringDecoder.xorDecode(""):"");
		request.setAttribute("alertWriteToReadOnly", AppConfig.getInstance().getStringValue("alertWriteToReadOnly", "false").equals(StringDecoder.xorDecode(""))?StringDecoder.xorDecode(""):"");
		request.setAttribute("alertReadFromWriteOnly", AppConfig.getInstance().getStringValue("alertReadFromWriteOnly", "false").equals(StringDecoder.xorDecode(""))?StringDecoder.xorDecode(""):"");
		
		// **** smtp ****
		request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getBooleanValue("SendEmailsOnBehalfOf") ?StringDecoder.xorDecode(""):"");
		
		request.setAttribute("useWebSmtp", AppConfig.getInstance().getBooleanValue("useWebSmtp") ?StringDecoder.xorDecode(""):"");

		// ransomware
		request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue("RansomwareFileName", ""));
		
		request.setAttribute("httpProxyHost", AppConfig.getInstance().getStringValue("httpProxyHost", ""));
		request.setAttribute("httpProxyPort", AppConfig.getInstance().getStringValue("httpProxyPort", ""));
		request.setAttribute("httpProxyPortSSL", AppConfig.getInstance().getStringValue("httpProxyPortSSL", ""));
		request.setAttribute("httpProxyHostBypass", AppConfig.getInstance().getStringValue("httpProxyHostBypass", ""));
		
		request.setAttribute("httpProxyUser", AppConfig.getInstance().getStringValue("httpProxyUser", ""));
		request.setAttribute("httpProxyPassword", AppConfig.getInstance().getStringValue("httpProxyPassword", ""));
		
		
		// This attribute is set to the literal "false" on every render.
		request.setAttribute(StringDecoder.xorDecode(""), "false");
		
		request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue("maxAuthErrorsAllowed", StringDecoder.xorDecode("")));
		request.setAttribute(StringDecoder.xorDecode(""), AppConfig.getInstance().getStringValue("maxAuthErrorsAllowed4Users", StringDecoder.xorDecode("")));
		
		
		// The proxy section is marked when a host is stored, or when the request carries the
		// parameter checked here, even if no host is saved yet.
		if (AppConfig.getInstance().getStringValue("httpProxyHost", "").length() > 0 || request.getParameter(StringDecoder.xorDecode("")) != null){
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		}
		
		// When the repository has no home, one is chosen from defaultRepPath and then
		// LastRepositoryPath. It is set on RepositoryCfgMgr, but save() is not called here, so it
		// is persisted only if a later saveLdapSettings call saves it.
		if (RepositoryCfgMgr.getInstance().getHome() == null || RepositoryCfgMgr.getInstance().getHome().isEmpty()){
			// No home specified. So use the default repository
			String defaultHome = AppConfig.getInstance().getStringValue("defaultRepPath", "");
			if (defaultHome == null || defaultHome.isEmpty()){
				// This lookup passes no default, so the home is set to whatever getStringValue
				// returns for an unset key.
				defaultHome = AppConfig.getInstance().getStringValue("LastRepositoryPath");
			}
			RepositoryCfgMgr.getInstance().setHome(defaultHome);
		}
		request.setAttribute(StringDecoder.xorDecode(""), RepositoryCfgMgr.getInstance().isEnabled()?StringDecoder.xorDecode(""):"");
		// ldapType selects one of two attribute values: one for "ltActiveDirectory" and another
		// for any other type.
		request.setAttribute("ldapType", RepositoryCfgMgr.getInstance().getLdapType().equals("ltActiveDirectory")?StringDecoder.xorDecode(""):StringDecoder.xorDecode(""));
		request.setAttribute(StringDecoder.xorDecode(""), RepositoryCfgMgr.getInstance().getHost());
		request.setAttribute(StringDecoder.xorDecode(""), RepositoryCfgMgr.getInstance().getBaseDn());
		request.setAttribute(StringDecoder.xorDecode(""), RepositoryCfgMgr.getInstance().getBindDn());
		request.setAttribute("unattr", RepositoryCfgMgr.getInstance().getUserNameAttribute());
		request.setAttribute("rdnattr", RepositoryCfgMgr.getInstance().getRdnAttribute());
		request.setAttribute("uofilter", RepositoryCfgMgr.getInstance().getUserObjectFilter());
		
		// Reads the home after the fallback above, so the page shows the chosen default rather
		// than an empty field.
		request.setAttribute(StringDecoder.xorDecode(""), RepositoryCfgMgr.getInstance().getHome());
		request.setAttribute(StringDecoder.xorDecode(""), "" + RepositoryCfgMgr.getInstance().getPort());
		request.setAttribute(StringDecoder.xorDecode(""), RepositoryCfgMgr.getInstance().getDomain());
		request.setAttribute(StringDecoder.xorDecode(""), RepositoryCfgMgr.getInstance().isSsl()?StringDecoder.xorDecode(""):"");
		
		dispatchToJsp(StringDecoder.xorDecode(""));
	}
		
	
	public boolean writeToNetworkInterfaces(String ip, String netmask, String gateway, String nameservers){
		if (!isSingleLine(ip) || !isSingleLine(netmask) || !isSingleLine(gateway) || !isSingleLine(nameservers)){
			return false;
		}
		FileWriter fstream;
		try {
			// Opening the writer truncates the file, so the earlier contents survive only as the
			// copy made in saveNetworkInterfaces.
			fstream = new FileWriter(StringDecoder.xorDecode(""), false);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write("" + StringDecoder.xorDecode("") + ip + "\n" +
					StringDecoder.xorDecode("") + netmask + "\n" +
					StringDecoder.xorDecode("") + gateway + "\n" +
					StringDecoder.xorDecode("") + nameservers + "\n");
			
			// The method returns true only when the write and close finish without an IOException,
			// and saveNetworkInterfaces runs the system command only in that case.
			out.close();		
		} catch (IOException e) {
			LoggingFW.log(40000, this, StringDecoder.xorDecode(""));
			return false;
		} 
		return true;
	}
	
	/**
	 * Null counts as single-line, because writing a null adds no line break.
	 */
	private static boolean isSingleLine(String value){
		return value == null || (value.indexOf('\n') < 0 && value.indexOf('\r') < 0);
	}
	
	/**
	 * Sends a test message from the submitted sender to the submitted recipient, with the
	 * requesting client's IP in the subject. Success sets a message attribute, and a
	 * VelroniaException puts its message into errorMsg. Either way, the email settings page is
	 * shown again so the result appears beside the form.
	 */
	private void sendTestEmail(){
		String sender 		= request.getParameter("sender");
		String recepient 	= request.getParameter("recipient");

		LoggingFW.log(20000, this, StringDecoder.xorDecode("") + recepient + StringDecoder.xorDecode("") + sender);
		String subject = StringDecoder.xorDecode("") + ClientIpResolver.getClientIp(request);
		try {
			new AdminNotifier().deliver(sender, "",recepient, "", "", StringDecoder.xorDecode(""), subject, null, false, false, true);
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		} catch (VelroniaException e) {
			request.setAttribute("errorMsg", StringDecoder.xorDecode("") + e.getMessage());
		} 
		showEmailSettings();
	}

	/**
	 * Applies network settings. The current interface file is renamed to a backup name, the new
	 * file is written, and the system command runs only if the write succeeded. Last, the marker
	 * file is deleted so dealWithIt stops routing to the status lists, and the settings page is
	 * shown.
	 */
	private void saveNetworkInterfaces(){
		String ip 			= request.getParameter(StringDecoder.xorDecode(""));
		String netmask 		= request.getParameter(StringDecoder.xorDecode(""));
		String gateway 		= request.getParameter(StringDecoder.xorDecode(""));
		String nameservers 	= request.getParameter(StringDecoder.xorDecode(""));
		if (netmask != null){
			netmask.equals(StringDecoder.xorDecode(""));
		}

		// update the interface file
		File oldFile = new File(StringDecoder.xorDecode(""));
		
		if (oldFile.exists()){
			File oldFileCopy = new File(oldFile.getAbsolutePath() + StringDecoder.xorDecode(""));
			// An earlier backup is deleted first, because File.renameTo can fail when the target
			// already exists, depending on the platform.
			if (oldFileCopy.exists()){
				oldFileCopy.delete();
			}
			
			oldFile.renameTo(oldFileCopy);
		}
		
		if (writeToNetworkInterfaces(ip, netmask, gateway, nameservers)){
			runSystemCommand();
		}	
		
		// The marker is deleted whether or not the write succeeded, so the next request takes the
		// normal command routing.
		getConfigFile().delete();
		showSettingsPage();
	}
	
	/**
	 * Removes one tracked entry named by a request parameter and then re-shows the matching status
	 * list. With userOrIp true, guard picks AccessGuard over a RequestTracker request stat, and
	 * the full status view follows. With userOrIp false, a session stat is removed, the guard flag
	 * is ignored, and the partial view follows. dealWithIt uses the combinations (false,true),
	 * (true,true) and (false,false).
	 */
	private void deleteItem(boolean guard, boolean userOrIp){
		if (userOrIp){
			String key = request.getParameter("");
			if (guard){
				AccessGuard.getInstance().removeEntry(key);
			} else {
				RequestTracker.getInstance().removeRequestStat(key);
			}
			showStatus(true);
		} else {
			String key = request.getParameter("");
			RequestTracker.getInstance().removeSessionStat(key);
			showStatus(false);
		}
	}
	
	/**
	 * Runs a fixed command and argument pair that uses no request data. ProcessRunner is given
	 * null for its other two arguments. A non-zero exit code is logged at level 20000 with the
	 * code appended, and a zero exit is not logged.
	 */
	private void runSystemCommand(){
		String[] commandAndArgs = {StringDecoder.xorDecode(""), StringDecoder.xorDecode("")};
		
		int result = new ProcessRunner().run(commandAndArgs, null, null);
		if (result != 0){
			LoggingFW.log(20000, this, StringDecoder.xorDecode("")+result);
		}
	}
	
	/**
	 * Saves the HTTP, HTTP2, SSL and WebDAV ports, the preferred client host name and the keystore
	 * flag. It validates the ports, detects whether any port changed, saves, refreshes the
	 * configuration and shows the settings page with one or two messages.
	 */
	private void saveHttpPorts(){
		if (BackupManager.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();
			return ;
		}
		
		
		String httpPort		= request.getParameter("httpPort");
		String httpPort2	= request.getParameter("httpPort2");
		String httpPortSSL	= request.getParameter("httpPortSSL");
		String hostName		= request.getParameter(StringDecoder.xorDecode(""));
		String webdavPort	= request.getParameter(StringDecoder.xorDecode(""));
		boolean useKeyStore	= request.getParameter("") == null?false:true;
		// The keystore flag is read before saving, so the comparison after the page is shown uses
		// the old value.
		boolean prevKeyStore=AppConfig.getInstance().getBooleanValue("");
		boolean portChanged = true;			
		
		// Any non-numeric port rejects the whole form before anything is stored.
		if (CommonUtil.isNumeric(httpPort) == false || CommonUtil.isNumeric(httpPort2) == false || CommonUtil.isNumeric(httpPortSSL) == false){
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();
			return;
		}
		
		// ensure host is valid
		try {
			// Constructing a URL only validates the syntax, and a MalformedURLException rejects
			// the form. The normalized form is what gets stored. A null or empty host skips
			// validation and is stored as it is.
			if (hostName != null && !hostName.isEmpty()){
				new URL(hostName);
				hostName = CommonUtil.normalizeUrl(hostName);
			}
		} catch (MalformedURLException mue){
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();
			return;
		}
		
		// determine if the port was changed
		if (AppConfig.getInstance().getLongValue("httpPort") == Integer.parseInt(httpPort) &&
			AppConfig.getInstance().getLongValue("httpPort2") == Integer.parseInt(httpPort2) &&
			AppConfig.getInstance().getLongValue("httpPortSSL") == Integer.parseInt(httpPortSSL)  &&
			AppConfig.getInstance().getLongValue("") == Integer.parseInt(webdavPort)){
			portChanged = false;
		}
		
		try{

			AppConfig.getInstance().setConfigValue("httpPort", httpPort);
			AppConfig.getInstance().setConfigValue("httpPort2", httpPort2);
			AppConfig.getInstance().setConfigValue("httpPortSSL", httpPortSSL);
			// The WebDAV port uses the three-argument setConfigValue, so no separate add step
			// follows it.
			AppConfig.getInstance().setConfigValue("", webdavPort, (short) 2);
			if (AppConfig.getInstance().setConfigValue("", useKeyStore + "") == false){
				AppConfig.getInstance().addConfigValue("", useKeyStore + "", (short) 4);
			}
			if (AppConfig.getInstance().setConfigValue("preferredHostNameForClients", hostName) == false){
				AppConfig.getInstance().addConfigValue("preferredHostNameForClients", hostName, (short) 1);
			}
			AppConfig.getInstance().saveConfig();

			// The refresh runs after saveConfig, so it sees the persisted values.
			new ConfigRefresher().refresh();

			if (portChanged){
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			} else {
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			}
			
			showSettingsPage();
			
			// DailyMaintenance runs after the settings page has been dispatched, and only when the
			// keystore flag did not change.
			if (useKeyStore == prevKeyStore){
				new DailyMaintenance().run();
			}
		} catch (InvalidInputException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}
	
	/**
	 * Entry point for each request. A blank license key or a license type of 0 dispatches straight
	 * to a JSP, and no command runs. Otherwise, a message attribute is preset and the command is
	 * matched in order.
	 */
	@Override
	protected void dealWithIt() {
		
		String licenseKey = AppConfig.getInstance().getStringValue(StringDecoder.xorDecode(""), "");
		int licenseValue = new LicenseManager().getLicenseType();
		
		if (licenseKey == null || licenseKey.trim().length() == 0 || licenseValue == 0){
			dispatchToJsp(StringDecoder.xorDecode(""));
			return ;
		}

		String cmd = request.getParameter(StringDecoder.xorDecode(""));
		
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		// The network save is tested before the marker file, so it stays reachable while the file
		// exists. Every other command is hidden behind the status lists until
		// saveNetworkInterfaces removes the marker.
		if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			saveNetworkInterfaces();
		} else if (getConfigFile().exists() ){
			showStatusLists();
			
		} else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			showSettingsPage();
			
		}  else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			saveHttpPorts();
			
		}  else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			saveSmtpSettings();
			
		}   else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			saveSecuritySettings();
			
		}  else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			saveProxySettings();
		
		} else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			showStatus(true);
		} else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			showStatus(false);
		} else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			deleteItem(false, true);
		} else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			deleteItem(true, true);
		} else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			deleteItem(false, false);
		} else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			saveLdapSettings();
		  } else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			  checkUserRepository();
		  } else if (cmd != null && cmd.equals("usps")){
			  showEmailSettings();
		  } else if (cmd != null && cmd.equals(StringDecoder.xorDecode(""))){
			  sendTestEmail();
		  } else {
			showRepositoryReport();
		}
	}
	
	

	/**
	 * A new File is built on each call. Only the file's existence is used, as the marker that
	 * switches dealWithIt to the network view.
	 */
	private File getConfigFile(){
		return new File(StaticConfig.getInstance().getConfigFolder(), StringDecoder.xorDecode(""));
	}
	
	/**
	 * Validates and saves the LDAP repository settings. Messages for missing required fields are
	 * collected in a buffer. If any are present, they are shown wrapped in a single error
	 * attribute and nothing else is stored. Otherwise, every field is copied into RepositoryCfgMgr
	 * and saved.
	 */
	private void saveLdapSettings(){
		StringBuffer buff = new StringBuffer();
		
		if (request.getParameter(StringDecoder.xorDecode("")) == null || request.getParameter(StringDecoder.xorDecode("")).isEmpty()){
			buff.append(StringDecoder.xorDecode(""));
		}
		
		if (request.getParameter(StringDecoder.xorDecode("")) == null || request.getParameter(StringDecoder.xorDecode("")).isEmpty()){
			buff.append(StringDecoder.xorDecode(""));
		}
		
		// ldap type
		RepositoryCfgMgr.getInstance().setLdapType(request.getParameter("ldapType").equals(StringDecoder.xorDecode("")) ?"ltActiveDirectory":"ltGeneric");
		
		if (RepositoryCfgMgr.getInstance().getLdapType().equals("ltActiveDirectory") && 
				   (request.getParameter(StringDecoder.xorDecode("")) == null || request.getParameter(StringDecoder.xorDecode("")).isEmpty())){
			buff.append(StringDecoder.xorDecode(""));
		}
		

		if (buff.length() > 0){

			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + buff.toString() + StringDecoder.xorDecode(""));
			showSettingsPage();
			return;
		} 

		RepositoryCfgMgr.getInstance().setHost(request.getParameter(StringDecoder.xorDecode("")));
		RepositoryCfgMgr.getInstance().setBaseDn(request.getParameter(StringDecoder.xorDecode("")));
		RepositoryCfgMgr.getInstance().setBindDn(request.getParameter(StringDecoder.xorDecode("")));
		RepositoryCfgMgr.getInstance().setDomain(request.getParameter(StringDecoder.xorDecode("")) == null?"":request.getParameter(StringDecoder.xorDecode("")));
		// Port text goes through CommonUtil.toInt with 0 as its fallback.
		RepositoryCfgMgr.getInstance().setPort(CommonUtil.toInt(request.getParameter(StringDecoder.xorDecode("")), 0)); 
		// Checkbox fields are true when the parameter is present at all, regardless of its value.
		RepositoryCfgMgr.getInstance().setSsl(request.getParameter("") == null?false:true);
		RepositoryCfgMgr.getInstance().setHome(request.getParameter(StringDecoder.xorDecode("")));
		RepositoryCfgMgr.getInstance().setEnabled(request.getParameter(StringDecoder.xorDecode("")) == null?false:true);
		
		RepositoryCfgMgr.getInstance().setRdnAttribute(request.getParameter("rdnattr"));
		RepositoryCfgMgr.getInstance().setUserNameAttribute(request.getParameter("unattr"));
		RepositoryCfgMgr.getInstance().setUserObjectFilter(request.getParameter("uofilter"));
		// save() runs only after all setters, so the stored settings include every field from this
		// form.
		RepositoryCfgMgr.getInstance().save();
		
		
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		showSettingsPage();		
	}
	
	/**
	 * Shows the email settings page. The sender and recipient fields are prefilled with the admin
	 * email. Two suffix checks on the configured SMTP server each set a page attribute to an empty
	 * string, and at most one of them is applied.
	 */
	private void showEmailSettings(){
		addBreadcrum(new BreadcrumbHolder(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""), StringDecoder.xorDecode("")), StringDecoder.xorDecode(""));

		
		/*
		 * Determine sender and recipient. Use admin email
		 */
		String smtpServer = AppConfig.getInstance().getStringValue("smtpServer");
		if (smtpServer != null && smtpServer.endsWith(StringDecoder.xorDecode(""))){
			request.setAttribute(StringDecoder.xorDecode(""), "");
		} else if (smtpServer != null && smtpServer.endsWith(StringDecoder.xorDecode(""))){
			request.setAttribute(StringDecoder.xorDecode(""), "");
		}
		
		request.setAttribute("sender", AppConfig.getInstance().getStringValue("adminEmail"));
		request.setAttribute("recipient", AppConfig.getInstance().getStringValue("adminEmail"));
		// The normalized admin address is appended to a fixed prefix to build a third attribute.
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("")  + 
				EmailAddressUtil.normalize(AppConfig.getInstance().getStringValue("adminEmail")));
		
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		
		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	
	/**
	 * Fills the network status view with the local IP, the first address from the prefixed list
	 * and the first from the plain address list, or empty strings when a list is null or empty. It
	 * also adds the DNS server names looked up with a single-space argument.
	 */
	private void showStatusLists(){
		
		List<String> localIps = NetAddresses.getAddressesWithPrefix();
		
		request.setAttribute(StringDecoder.xorDecode(""), NetAddresses.getLocalIp());
		
			
		if (localIps == null || localIps.size() == 0){
			request.setAttribute(StringDecoder.xorDecode(""), "");
		} else {
			request.setAttribute(StringDecoder.xorDecode(""),  localIps.get(0));
		}

		List<String> addresses = NetAddresses.getAddresses();
		
		if (addresses == null || addresses.size() == 0){		
			request.setAttribute(StringDecoder.xorDecode(""), "");
		} else {
			request.setAttribute(StringDecoder.xorDecode(""), addresses.get(0));	
		}

		
		request.setAttribute(StringDecoder.xorDecode(""), DnsLookup.getServerNames(" "));

		dispatchToJsp(StringDecoder.xorDecode(""));
	}
	
	/**
	 * Builds the default report page. It gathers all user repositories, builds a summary report
	 * over a number of hours and adds the active jobs and the retention hours.
	 */
	private void showRepositoryReport(){
	    UserManager um = null;
	    um = UserManagerFactory.getInstance().createUserManager();
		// On Windows, repository paths are reduced to drive roots in a HashSet, so "c:\data\a" and
		// "C:\data\b" give one entry, "C:\". Other platforms pass the repository set unchanged.
		if (PlatformDetector.isWindows()){
			Set<String> rootDrives = new HashSet<String>();
			Set<String> repositories;
			if ((repositories = um.getAllRepositories()) != null){
				for (String path:repositories){
					rootDrives.add(getDriveRoot(path));
				}
			}
			request.setAttribute(StringDecoder.xorDecode(""), rootDrives);
		} else {
			request.setAttribute(StringDecoder.xorDecode(""), um.getAllRepositories());
		}
		// The hour count comes from the summarized.report.hours system property, and toInt is
		// given 48 as its fallback. The raw property text is also exposed to the page.
		String hoursAsStr = System.getProperty("summarized.report.hours", StringDecoder.xorDecode(""));
		SummaryReportBuilder srb = new SummaryReportBuilder();
		List list = srb.buildReport(CommonUtil.toInt(hoursAsStr, 48));
		request.setAttribute(StringDecoder.xorDecode(""), list);
		request.setAttribute(StringDecoder.xorDecode(""), hoursAsStr);
		request.setAttribute(StringDecoder.xorDecode(""), ActivityMonitor.getInstance().getActiveJobs());	
		request.setAttribute("", ActivityMonitor.getInstance().getRetentionHours() + "");
		dispatchToJsp(StringDecoder.xorDecode(""));
	}


	/**
	 * Shows the request statistics page. With showAll, it adds a snapshot of the request stats,
	 * the AccessGuard summary and a flag. Otherwise, it passes the live request stats with the
	 * flag set to "false". Both cases use the same JSP.
	 */
	private void showStatus(boolean showAll){
		if (showAll){
			request.setAttribute(StringDecoder.xorDecode(""), RequestTracker.getInstance().getRequestStatsSnapshot());
			request.setAttribute(StringDecoder.xorDecode(""), AccessGuard.getInstance().getSummary());
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
		} else {
			request.setAttribute(StringDecoder.xorDecode(""), RequestTracker.getInstance().getRequestStats());
			request.setAttribute(StringDecoder.xorDecode(""), "false");
		}
		dispatchToJsp(StringDecoder.xorDecode(""));
	}

	/**
	 * Tests the LDAP lookup for one user and path. It needs the repository to be enabled.
	 * lookupReferenceFolder writes its diagnostics into the buffer: a null result shows that
	 * buffer as the error, and a non-null result shows a success message. Any exception is
	 * reported with its class name and message. Every path ends on the settings page.
	 */
	private void checkUserRepository(){
		String userName = request.getParameter("uid");
		String enteredPathname = request.getParameter("");
		if (!RepositoryCfgMgr.getInstance().isEnabled()){
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();
			return;
		}
		
		try {
			StringBuffer buff = new StringBuffer();
			String referenceFolder = RepositoryCfgMgr.getInstance().lookupReferenceFolder(userName, enteredPathname, ClientIpResolver.getClientIp(request), buff);
			if (referenceFolder == null){
				request.setAttribute(StringDecoder.xorDecode(""), buff.toString());
			} else {
				request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			}
			showSettingsPage();
		} catch (Exception e) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode("") + e.getClass().getName() + StringDecoder.xorDecode("") + e.getMessage());
			showSettingsPage();
		}
		return ;
	}
	

	/**
	 * Returns the upper-cased drive root for local Windows paths. For example, null gives "", "C:"
	 * (shorter than 4) is returned as is, "\\srv\share" has no colon at index 1 and is unchanged,
	 * and "d:\x\y" gives "D:\". A three-character "c:\" also passes through unchanged, without
	 * being upper-cased.
	 */
	private String getDriveRoot(String pathname){
		if (pathname == null){
			return "";
		}
		
		if (pathname.length() < 4){
			return pathname;
		}
		
		if (pathname.charAt(1) != ':'){
			// not local
			return pathname;
		}
		
		return pathname.substring(0, 3).toUpperCase();
	}
	
	
	/**
	 * Saves the SMTP settings and the admin email behind the same license gate as the other saves.
	 * Only adminEmail and SendEmailsOnBehalfOf are added when missing, and the other keys are only
	 * set. A missing adminEmail parameter is stored as the text null, because of the + ""
	 * concatenation.
	 */
	private void saveSmtpSettings(){
		if (BackupManager.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();
			return ;
		}
		
		
		String adminEmail 		= request.getParameter("adminEmail");
		String smtpServer 		= request.getParameter("smtpServer");
		String smtpPort			= request.getParameter("");
		String smtpMaxDailyEmails= request.getParameter("");
		String smtpPassword   	= request.getParameter("smtpPassword");
		String smtpSecurity   	= request.getParameter("smtpSecurity");
		// Checkbox flags are true whenever the parameter is present.
		boolean sendOnBehalfOf	= request.getParameter(StringDecoder.xorDecode("")) == null?false:true;
		boolean usWebSmtp		= request.getParameter("useWebSmtp") == null?false:true;
		
		try{
			if (AppConfig.getInstance().setConfigValue("adminEmail", adminEmail + "") == false){
				AppConfig.getInstance().addConfigValue("adminEmail", adminEmail + "", (short) 1);
			}
			
			AppConfig.getInstance().setConfigValue("smtpServer", smtpServer);
			AppConfig.getInstance().setConfigValue("", smtpPort);
			AppConfig.getInstance().setConfigValue("", smtpMaxDailyEmails);
			AppConfig.getInstance().setConfigValue("smtpPassword", smtpPassword);
			AppConfig.getInstance().setConfigValue("smtpSecurity", smtpSecurity);
			if (AppConfig.getInstance().setConfigValue("SendEmailsOnBehalfOf", sendOnBehalfOf + "") == false){
				AppConfig.getInstance().addConfigValue("SendEmailsOnBehalfOf", sendOnBehalfOf + "", (short) 4);
			}
			AppConfig.getInstance().setConfigValue("useWebSmtp", usWebSmtp + "");
			
			AppConfig.getInstance().saveConfig();
			
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();
			
		} catch (InvalidInputException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}
	
	/**
	 * Saves the security settings. Each checkbox flag is true only when its parameter is present
	 * and equals the expected value. The CSRF system property is updated at once to the inverse of
	 * the disable flag, before anything is persisted.
	 */
	private void saveSecuritySettings(){
		if (BackupManager.getInstance().getLicenseState() == 1) {
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();
			return ;
		}
		
		
		String password 			= request.getParameter(StringDecoder.xorDecode(""));
		String ransomwareFileName	= request.getParameter(StringDecoder.xorDecode(""));
		boolean validOnly			= request.getParameter(StringDecoder.xorDecode("")) == null?false:request.getParameter(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""));
		boolean alertInvalidPassword= request.getParameter("alertInvalidPassword") == null?false:request.getParameter("alertInvalidPassword").equals(StringDecoder.xorDecode(""));
		boolean blockIPwhenUsernameProvidedIsInvalid = request.getParameter("blockIP") == null?false:request.getParameter("blockIP").equals(StringDecoder.xorDecode(""));
		boolean blockUserForIncorrectPasswords = request.getParameter(StringDecoder.xorDecode("")) == null?false:request.getParameter(StringDecoder.xorDecode("")).equals(StringDecoder.xorDecode(""));
		boolean alertManualPath		= request.getParameter("alertManualPath") == null?false:request.getParameter("alertManualPath").equals(StringDecoder.xorDecode(""));
		boolean alertWriteToReadOnly= request.getParameter("alertWriteToReadOnly") == null?false:request.getParameter("alertWriteToReadOnly").equals(StringDecoder.xorDecode(""));
		boolean alertReadFromWriteOnly= request.getParameter("alertReadFromWriteOnly") == null?false:request.getParameter("alertReadFromWriteOnly").equals(StringDecoder.xorDecode(""));
		boolean disableCSRFPrevention= request.getParameter("disableCSRFPrevention") == null?false:request.getParameter("disableCSRFPrevention").equals(StringDecoder.xorDecode(""));

		System.setProperty(StringDecoder.xorDecode(""), (!disableCSRFPrevention) + "");
		
		boolean save = false;
		// A non-blank password changes the password of the user who made the request. The empty
		// third argument is passed as shown.
		if (password != null && password.trim().length() > 0){
			String prevPassword = worker.getCurrentUserName();
			SecurityManager.getInstance().alterPwd(prevPassword, password, "");
			save = true;
		}
		
		boolean validOnlyOrig = false;
		// The current restriction is compared with the checkbox, and slot 2 changes only when they
		// differ. For example, stored "localhost" with the box cleared switches it to "".
		if ((validOnlyOrig = SecurityManager.getInstance().getIPRestriction(2).equals("localhost")) != validOnly){
			SecurityManager.getInstance().alterIPRestriction(2, (validOnly?"localhost":""));
			save = true;
		}

		// The SecurityManager config is saved and the log files are backed up only when the
		// password or the IP restriction changed.
		if (save){
			SecurityManager.getInstance().saveConfig();
			BackupManager.getInstance().backupLogFiles();
		}

		try{
			if (AppConfig.getInstance().setConfigValue("alertInvalidPassword", alertInvalidPassword + "") == false){
				AppConfig.getInstance().addConfigValue("alertInvalidPassword", alertInvalidPassword + "", (short) 4);
			}
			
			if (AppConfig.getInstance().setConfigValue("blockIP", blockIPwhenUsernameProvidedIsInvalid + "") == false){
				AppConfig.getInstance().addConfigValue("blockIP", blockIPwhenUsernameProvidedIsInvalid + "", (short) 4);
			}

			if (AppConfig.getInstance().setConfigValue("alertManualPath", alertManualPath + "") == false){
				AppConfig.getInstance().addConfigValue("alertManualPath", alertManualPath + "", (short) 4);
			}
			
			if (AppConfig.getInstance().setConfigValue("alertWriteToReadOnly", alertWriteToReadOnly + "") == false){
				AppConfig.getInstance().addConfigValue("alertWriteToReadOnly", alertWriteToReadOnly + "", (short) 4);
			}
			
			if (AppConfig.getInstance().setConfigValue("alertReadFromWriteOnly", alertReadFromWriteOnly + "") == false){
				AppConfig.getInstance().addConfigValue("alertReadFromWriteOnly", alertReadFromWriteOnly + "", (short) 4);
			}
			
			if (AppConfig.getInstance().setConfigValue("disableCSRFPrevention", disableCSRFPrevention + "") == false){
				AppConfig.getInstance().addConfigValue("disableCSRFPrevention", disableCSRFPrevention + "", (short) 4);
			}
			
			
			// This flag is written with the three-argument setter, and RequestTracker is switched
			// on or off to match right away.
			AppConfig.getInstance().setConfigValue("BlockUserForIncorrectPasswords", blockUserForIncorrectPasswords + "", (short) 4);
			RequestTracker.getInstance().setEnabled(blockUserForIncorrectPasswords);
			
			
			
			// ransomware detection
			if (AppConfig.getInstance().isConfigured("RansomwareFileName")){
				AppConfig.getInstance().setConfigValue("RansomwareFileName", ransomwareFileName);
			} else if (!ransomwareFileName.isEmpty()){
				AppConfig.getInstance().addConfigValue("RansomwareFileName", ransomwareFileName, (short) 1);
			}
			
			AppConfig.getInstance().saveConfig();
			
			request.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
			showSettingsPage();		
		}catch (InvalidInputException e){
			LoggingFW.log(40000, this, e.getMessage(), e);
			displayInternalServerError();
		}
	}
}
