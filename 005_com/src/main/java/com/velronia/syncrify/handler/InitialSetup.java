/*
 * Runs the first-time setup wizard as a sequence of request-driven steps, each chosen by an action
 * parameter. It creates the admin user, stores index, log, SSL and keystore settings, suggests
 * ports by probing loopback, and probes mail servers through DNS MX records. It also records the
 * mail choice, checks firewall status and finally shows the server URLs. Every step writes its
 * results into request attributes and forwards to a JSP. Settings are changed on the AppConfig
 * singleton and persisted with saveConfig.
 */
package com.velronia.syncrify.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.net.VersionInfo;
import com.velronia.commons.net.mail.EmailAddressUtil;
import com.velronia.commons.net.mail.JavaMailWrapper;
import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.PlatformDetector;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.commons.util.net.MxRecord;
import com.velronia.commons.util.CommonUtil;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.syncrify.util.ServerController;
import com.velronia.syncrify.util.firewall.FirewallPortManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import unnamed.StringDecoder;

public class InitialSetup extends BaseRequestHandler {	
	@Override
	public boolean handle() {
		// Once the completion flag in config is true, every request goes straight to the finished
		// page and none of the wizard steps below can run again.
		if( AppConfig.getInstance().getBooleanValue("")) {
			dispatchToJsp("");
			return true;
		}
	
		// Activation is not complete. Go through the steps
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

		String action = request.getParameter(StringDecoder.decode(""));

		// A null or unrecognised action falls through to the welcome page. Two different actions
		// both lead to showUrlsPage(true).
		if( action != null && action.equals(StringDecoder.decode(""))) {
			showActivationStatus();
		} else if( action != null && action.equals(StringDecoder.decode(""))) {
			createAdminUser();
		} else if( action != null && action.equals(StringDecoder.decode(""))) {
			showUrlsPage( true);
		} else if( action != null && action.equals(StringDecoder.decode(""))) {
			saveHostSetting();
		} else if( action != null && action.equals(StringDecoder.decode(""))) {
			saveSetupConfig();
		} else if( action != null && action.equals(StringDecoder.decode(""))) {
			showUrlsPage( true);
		} else if( action != null && action.equals(StringDecoder.decode(""))) {
			saveMailSettings();
		} else if( action != null && action.equals(StringDecoder.decode(""))) {
			testServiceStatus();			
		} else if( action != null && action.equals(StringDecoder.decode(""))) {
			showUrlsPage( false);			
		} else {

			showWelcome();
		}
		
		// Every branch dispatches itself, so the handler always reports the request as handled.
		return true;
	}
	
	private void saveHostSetting(){
		boolean saved = false;
		String host = request.getParameter("");
		// The submitted value is checked as an email address rather than a host name, because
		// checkMailServer later splits it into local and domain parts.
		if( host == null || !JavaMailWrapper.isValidEmail(host)){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		} else {
			try {
				// setConfigValue returning false is taken as "not stored yet", so the value is
				// then added with type code 1; the same set-then-add pattern recurs throughout
				// this class.
				saved = AppConfig.getInstance().setConfigValue("", ""+ host);
				if( !saved){
					AppConfig.getInstance().addConfigValue("", "" + host, (short) 1);
				}
			} catch (InvalidInputException e) {
				// We should never see this happen
				LoggingFW.log( 40000, this, e.getMessage(), e);
			} 
		}
		
		// Look up the mail server for the submitted address
		checkMailServer( host, request.getParameter(StringDecoder.decode("")) != null);
		// The result page is reached even after a logged save failure, so mail lookup results are
		// still shown.
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	private void createAdminUser(){
		String password1 = request.getParameter(StringDecoder.decode(""));
		String password2 = request.getParameter(StringDecoder.decode(""));
		String email = request.getParameter(StringDecoder.decode(""));
		// Both password fields must be non-blank and must match; on either failure an error
		// attribute is set and the activation page is shown again without creating a user. The
		// email is not checked here.
		if( password1 == null || password1.trim().length() == 0 || password2 == null || password2.trim().length() == 0){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showActivationStatus();
			
			return;
		} else if( !password1.equals( password2)){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showActivationStatus();
			return;
		} else { // password matches, check other values
			// The user is added with access level 2 and the security config is persisted at once.
			com.velronia.sradef.config.SecurityManager.getInstance().addUser("", password1, email, 2);
			com.velronia.sradef.config.SecurityManager.getInstance().saveConfig();
		}
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	private void saveSetupConfig(){
		String index = request.getParameter(StringDecoder.decode(""));
		String logDir = request.getParameter(StringDecoder.decode(""));
		String keyStoreFile = request.getParameter("");
		String keyStorePassword = request.getParameter("");
		String sslPort = request.getParameter(StringDecoder.decode(""));
		
		// Nothing is saved unless the index value is non-blank. Port suggestions are shown whether
		// or not a save happened.
		if( index != null && index.trim().length() > 0){
			// A keystore file without a password is rejected before anything is written;
			// forwardParams carries the submitted values back so the form can be refilled.
			if( keyStoreFile != null && keyStoreFile.trim().length() > 0 && (keyStorePassword == null || keyStorePassword.trim().length() == 0)){
				forwardParams(request, response);
				
				request.setAttribute( "", StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));
				return;
			}
			
			try{
				if( !AppConfig.getInstance().setConfigValue("", ""+ index)){
					AppConfig.getInstance().addConfigValue("", "" + index, (short) 1);
				}
				if( !AppConfig.getInstance().setConfigValue("", logDir)){
					AppConfig.getInstance().addConfigValue("", logDir, (short) 2);
				}
				if( !AppConfig.getInstance().setConfigValue("", sslPort)){
					AppConfig.getInstance().addConfigValue("", sslPort, (short) 1);
				}
				
				// Keystore file and password are stored only when a file was given, so an earlier
				// keystore setting stays in place otherwise.
				if( keyStoreFile != null && keyStoreFile.trim().length() > 0){
					if( !AppConfig.getInstance().setConfigValue("", keyStoreFile)){
						AppConfig.getInstance().addConfigValue("", keyStoreFile, (short) 1);
					}
					if( !AppConfig.getInstance().setConfigValue("", keyStorePassword)){
						AppConfig.getInstance().addConfigValue("", keyStorePassword, (short) 1);
					}
				}
								
				// One saveConfig call persists all the values set above together. An
				// InvalidInputException skips it, and values already changed in memory are not
				// saved.
				AppConfig.getInstance().saveConfig(); 		
			} catch ( InvalidInputException ex){
					LoggingFW.log(40000, this, ex.getMessage(), ex);
			} 
		}
		
		showPortSuggestions();
	}
	
	/**
	 * A successful loopback connect within 500 ms means something is already listening, so "open"
	 * here means the port is taken.
	 */
	private boolean isPortOpen( int port){
		try{
			Socket socket = new Socket();
			InetSocketAddress isa = new InetSocketAddress(NetAddresses.getLoopbackAddress(), port);
			socket.connect(isa, 500);
			socket.close();
			return true;
			
		} catch( IOException ex){
			return false;	
		}
		
	}
	
	/**
	 * Each port is suggested only if it is free. Port 80 in use gives 0, and 443 in use falls back
	 * to 6800. The third port is always 27000 and is never probed.
	 */
	private void showPortSuggestions(){
		int http = 80;
		int https = 443;
		int javaws = 27000;
		
		if( !isPortOpen(80)){
			http = 80;
		} else {
			http = 0;
		}
		
		if( !isPortOpen(443)){
			https = 443;
		} else {
			https = 6800;
		}
				
		request.setAttribute(StringDecoder.decode(""), String.valueOf(http));
		request.setAttribute(StringDecoder.decode(""), String.valueOf(https));
		request.setAttribute(StringDecoder.decode(""), String.valueOf(javaws));
		
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Only a server that connects and advertises authentication counts as a match; its host and
	 * port are then written as the result with isSameHost true.
	 */
	private boolean checkConnection( MxRecord mxRecord, int mailPort){
		String serverAddress = mxRecord.getHostWithoutDot();
		int mailStatus = new JavaMailWrapper().checkCapabilities(serverAddress, mailPort);
				
		// 0 means no connection could be made
		if( mailStatus != 0) {
			if( (mailStatus & 4) == 4){ // Authentication feature supported
				setResultAttributes( mailPort, serverAddress, "", true);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Three specific domains are answered with fixed servers on port 587 without any lookup. The
	 * third of them reports only the local part instead of the full address.
	 */
	private void checkMailServer(String mailStatusOn, boolean onlyShowResults){
		String origsubmittedAddress = mailStatusOn;
		String submittedHost = EmailAddressUtil.getDomainPart( mailStatusOn);
		String submittedEmail = EmailAddressUtil.getLocalPart( mailStatusOn);
		
		// Treat a missing host as empty
		submittedHost = submittedHost == null ? "" : submittedHost;
		
		if( submittedHost.equalsIgnoreCase(StringDecoder.decode("")) || submittedHost.equalsIgnoreCase(StringDecoder.decode(""))){
			setResultAttributes( 587, StringDecoder.decode(""), origsubmittedAddress, true);
			return;
		} else if( submittedHost.equalsIgnoreCase(StringDecoder.decode(""))){
			setResultAttributes( 587, StringDecoder.decode(""), origsubmittedAddress, true);
			return;
		} else if( submittedHost.equalsIgnoreCase(StringDecoder.decode(""))){
			setResultAttributes( 587, StringDecoder.decode(""), submittedEmail, true);
			return;
		} else {
			// Normal email server
			List mxEntries = DnsLookup.lookupMx( null, submittedHost);
			if( mxEntries.size() > 0){
				MxRecord mxRecord;
				if( onlyShowResults){
					mxRecord = (MxRecord) mxEntries.get(0);
										
					setResultAttributes( 25, mxRecord.getHostWithoutDot(), "", false);
					return; 
					
				} else {
					Iterator iterator = mxEntries.iterator();
					
					while (iterator.hasNext()) {
						mxRecord = (MxRecord) iterator.next();
						if( checkConnection( mxRecord, 587)){ break; }
						if( checkConnection( mxRecord, 25)){ break; }
					}
				}
			} // End if size() > 0

		}
	}
	
	private void saveMailSettings(){
		boolean ignoreMail = request.getParameter(StringDecoder.decode("")) != null ? true : false;
		boolean onlyShowResults = request.getParameter(StringDecoder.decode("")) != null ? true : false;
		String mailStatusOn = request.getParameter(StringDecoder.decode(""));
		
		// The firewall ports are opened only when results-only mode is on and the status value
		// equals one specific string.
		if( onlyShowResults && mailStatusOn != null && mailStatusOn.equals("")){ 
			FirewallPortManager.getInstance().openSyncrifyPorts();
		}
		
		// Choosing to skip mail stores a fixed value with type code 4 and then reapplies the
		// server limits. Any InvalidInputException is ignored silently.
		if( ignoreMail){
			try {
				boolean saved = AppConfig.getInstance().setConfigValue("", StringDecoder.decode(""));
				if( !saved){
					AppConfig.getInstance().addConfigValue("", StringDecoder.decode(""), (short) 4);		
				}
				new ServerController().applyConfigLimits();
			} catch ( InvalidInputException ex){}
		} 
		
		showUrlsPage( true);
	}
	
	private void setResultAttributes( int port, String server, String email, boolean isSameHost){
		request.setAttribute(StringDecoder.decode(""), port);
		request.setAttribute(StringDecoder.decode(""), server);
		// isSameHost is stored as the text "true" or "false" rather than as a Boolean.
		request.setAttribute(StringDecoder.decode(""), ""+ isSameHost);
		request.setAttribute("", email);
	}
	
	private void showWelcome(){
		dispatchToJsp(StringDecoder.decode("")); // First page
	}
	
	/**
	 * SSL counts as enabled when its configured port is above 0. The plain URL keeps only the
	 * ":port" part of the request's Host header, so a header of "box:8080" yields ":8080" appended
	 * to the local IP. A header with no colon adds nothing.
	 */
	private void buildServerUrls( boolean save){
		boolean isSSL = AppConfig.getInstance().getIntValue("", 0) > 0;
		String httpPort = "";
		String host = request.getHeader(StringDecoder.decode(""));
		int colonLocation;
		
		// Build HTTP, HTTPS URL and show them
		if( ( colonLocation = host.indexOf(':')) > 0){
			host = host.substring(colonLocation);
		} else {
			host = "";
		}
		
		String httpUrl = "";
		if( isSSL){
			// With SSL on port 443 the port is omitted from the URL; any other SSL port is
			// appended explicitly.
			if(AppConfig.getInstance().getIntValue("", 0) == 443){
				httpUrl = StringDecoder.decode("")+ NetAddresses.getLocalIp() ;
			} else {
				httpUrl = StringDecoder.decode("")+ NetAddresses.getLocalIp() + StringDecoder.decode("")+ AppConfig.getInstance().getIntValue("", 0);
			}
			
		} else {		
			httpUrl = StringDecoder.decode("")+ NetAddresses.getLocalIp() + host;
		}
		
		try {
			String remoteVersion = VersionInfo.getInstance().getLatestVersion();
			// The version reference is built with the same SSL and port rules as the server URL,
			// and it is set only when a latest version is known. A lookup failure is logged at a
			// lower level and does not stop the page.
			if( remoteVersion != null){
				String ref;
				if( isSSL){
					if(AppConfig.getInstance().getIntValue("", 0) == 443){
						ref = StringDecoder.decode("")+ remoteVersion.toString() ;
					} else {
						ref = StringDecoder.decode("")+ remoteVersion.toString() + StringDecoder.decode("")+ AppConfig.getInstance().getIntValue("", 0);
					}
					
				} else {		
					ref = StringDecoder.decode("")+ remoteVersion.toString() + host;
				}
				
				request.setAttribute(StringDecoder.decode(""), ref);
			}
		} catch (VelroniaException ex){
			LoggingFW.log( 30000, this, 
					StringDecoder.decode("")+ ex.getMessage());
		}
		
		// List the configured ports
		if( AppConfig.getInstance().getIntValue("", 0) > 0){ httpPort = ""+ AppConfig.getInstance().getIntValue("", 0); }
		if( isSSL){
			if( httpPort.length() > 0) { httpPort += StringDecoder.decode(""); }
			httpPort += AppConfig.getInstance().getIntValue("", 0);
		}
		if( AppConfig.getInstance().getIntValue("", 0) > 0){
			if( httpPort.length() > 0) { httpPort += StringDecoder.decode(""); }
			httpPort += AppConfig.getInstance().getIntValue("", 0);
		}
		if( httpPort.length() > 0){
			request.setAttribute(StringDecoder.decode(""), httpPort);
		}
		
		try {
			// Saving writes a fixed value with type code 4 and persists the config;
			// showUrlsPage(false) shows the URLs without writing it.
			if( save ){
				AppConfig.getInstance().setConfigValue("", StringDecoder.decode(""), (short) 4);
				AppConfig.getInstance().saveConfig();
			}
		} catch ( InvalidInputException ex){
			LoggingFW.log( 40000, this, ex.getMessage());
		}
		String instructions = "";
		instructions += StringDecoder.decode("") + httpUrl + StringDecoder.decode("") + httpUrl + StringDecoder.decode("");
				
		request.setAttribute( StringDecoder.decode(""), instructions);
	}
	
	private void showUrlsPage( boolean save){
		request.setAttribute( StringDecoder.decode(""), StringDecoder.decode(""));
		buildServerUrls( save);
		dispatchToJsp(StringDecoder.decode(""));
	}
	
	/**
	 * Missing or non-numeric ports default to 0, 0 and 27000 before being stored with type code 2.
	 */
	private void testServiceStatus(){
		try {
			AppConfig.getInstance().setConfigValue( "", ""+ CommonUtil.parseInt(request.getParameter(StringDecoder.decode("")), 0), (short) 2);
			AppConfig.getInstance().setConfigValue( "", ""+ CommonUtil.parseInt(request.getParameter(StringDecoder.decode("")), 0), (short) 2);
			AppConfig.getInstance().setConfigValue( "", ""+ CommonUtil.parseInt(request.getParameter(StringDecoder.decode("")), 27000), (short) 2);		
		} catch ( InvalidInputException ox){
			request.setAttribute("", StringDecoder.decode(""));
			showPortSuggestions();
		}
		
		// A firewall status of 1 goes to its own page; 200 and every other value both go on to the
		// URL page, each with a different message attribute.
		int enabled = FirewallPortManager.getInstance().getFirewallStatus();
		if( enabled == 1){
			request.setAttribute(StringDecoder.decode(""), "");
			dispatchToJsp(StringDecoder.decode(""));
			
		} else if( enabled == 200){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			showUrlsPage( true);
						
		} else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			
			showUrlsPage( true);
		}
		
	}

	private void showActivationStatus(){
		
		// OS families C and D get an empty attribute value, and all other platforms get a decoded
		// message.
		if( PlatformDetector.isOsFamilyC() ||  PlatformDetector.isOsFamilyD()){
			request.setAttribute(StringDecoder.decode(""), "");
		} else {
			request.setAttribute(StringDecoder.decode(""),  StringDecoder.decode(""));
		}
		
		dispatchToJsp(StringDecoder.decode(""));
	}
}
