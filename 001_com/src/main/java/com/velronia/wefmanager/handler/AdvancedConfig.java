/*
 * Serves one admin settings page: handle() picks an action from a request parameter, and each
 * action reads form fields, writes them to the AppConfig singleton, the user store or the
 * blocked-extension store, then puts attributes on the request and forwards to a JSP. The save
 * actions (saveSmtpSettings, saveAdSettings) end by calling loadSettings, so the page is redrawn
 * from the stored values rather than from the submitted form. The user actions end in
 * listPlexUsers. All request, response and dispatch helpers come from the SynaManHandler
 * superclass, so every method here must run inside a handle() call for the current request.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.mail.convert.VerificationCache;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.filter.MailFilter;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.xeams.util.BlockedExtensionStore;

import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * One handler per request: the request and response fields it reads belong to the superclass, and
 * every private method writes its results to request attributes before a single dispatchToJsp
 * call.
 */
public class AdvancedConfig extends SynaManHandler {
	/**
	 * Despite its name, this edits the BlockedExtensionStore. It first removes an extension if the
	 * removal parameter is present, then adds one if the add flag is present, and always lists the
	 * sorted store at the end. The store is saved only after a successful removal or a validated
	 * add, so unchanged requests do no file write.
	 */
	private void updateLicense(){
		String p = request.getParameter("");
		if (p != null && BlockedExtensionStore.getInstance().removeExtension(p)){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			BlockedExtensionStore.getInstance().save();
		}
		// The outer parameter is only a flag that an add was requested. The extension value itself
		// is read from a separate parameter on the next line, so a missing value gives an error
		// message instead of a null being added.
		p = request.getParameter(StringDecoder.decode(""));
		if (p != null){
			p = request.getParameter(StringDecoder.decode(""));
			if (p == null){
				request.setAttribute("errorMsg", StringDecoder.decode(""));
			}else if ( isValidInput(p)){
				BlockedExtensionStore.getInstance().addExtension(p);
				BlockedExtensionStore.getInstance().save();
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			}
		}
		request.setAttribute(StringDecoder.decode(""), BlockedExtensionStore.getInstance().getSortedExtensions());
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Looks the user up by login and turns on the plex flag. save() runs only when the flag
	 * actually changes, so repeating the request writes nothing. An unknown login only sets a
	 * message. Either way, control ends in listPlexUsers, which forwards to the page.
	 */
	private void enablePlexUser(){
		String login = request.getParameter(StringDecoder.decode(""));
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(login);
		if (uh == null){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}else{
			if (!uh.isPlex()){
				uh.setPlex(true);
				UserManager.getInstance().save();
			}
		}
		listPlexUsers();
	}
	/**
	 * Mirror of enablePlexUser. The difference is that the not-found message echoes the submitted
	 * login, passed through escapeHtml.
	 */
	private void disablePlexUser(){
		String login = request.getParameter(StringDecoder.decode(""));
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(login);
		if (uh == null){
			request.setAttribute(StringDecoder.decode(""), 
						new StringBuilder(StringDecoder.decode("")).append(escapeHtml(login)).append(StringDecoder.decode("")).toString());
		}else{
			if (uh.isPlex()){
				uh.setPlex(false);
				UserManager.getInstance().save();
			}
		}
		listPlexUsers();
	}
	/**
	 * Replaces the five characters that are special in HTML text and attributes with entity
	 * references, and copies every other character unchanged. A null input gives null, not an
	 * empty string. The extra 16 characters of starting capacity only reduce regrowth when a few
	 * characters expand. For example, 'x"y' becomes x&quot;y.
	 */
	private static String escapeHtml(String s){
		if (s == null){
			return null;
		}
		StringBuilder out = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			switch (c){
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	/**
	 * Returns false and sets errorMsg on the first failed rule. Angle brackets are rejected first,
	 * then any value that lacks the required decoded prefix. It must be called only with a
	 * non-null value, because indexOf would throw on null.
	 */
	private boolean isValidInput(String ext){
		if (ext.indexOf('<')>-1 || ext.indexOf('>') >-1){
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			return false;
		}
		if ( !ext.startsWith(StringDecoder.decode(""))){
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			return false;
		}
		return true;
	}
	/**
	 * Filters the full user list down to those whose isPlex() is true and forwards them as the
	 * users attribute. The size/2+2 figure is only the initial capacity of the list, which grows
	 * as needed. For example, 10 users start it at 7 slots.
	 */
	private void listPlexUsers(){
		request.setAttribute("enablePublicLinks", AppConfig.getInstance().getStringValue("enablePublicLinks", StringDecoder.decode("")));
		List list = UserManager.getInstance().getUsers();
		List working = new ArrayList(list.size()/2+2);
		for (int i = 0; i < list.size(); i++){
			if (((UserHolder)list.get(i)).isPlex()){
				working.add(list.get(i));
			}
		}
		request.setAttribute("users", working);
		dispatchToJsp(StringDecoder.decode(""));

	}
	/**
	 * Reads the directory-connection form and stores it. Missing filter and attribute fields
	 * become empty strings, and a missing ldapType gets a decoded default. Then the page is
	 * reloaded whatever the outcome.
	 */
	private void saveAdSettings() {
		String p = request.getParameter("adHost");
		String domain = request.getParameter("adDomain");
		String root = request.getParameter("");
		String memberOf = request.getParameter("adMemberOf");
		String ldapType = request.getParameter("ldapType");
		String uofilter = request.getParameter("uofilter");
		String userNameAttr = request.getParameter("unattr");
		String rdnAttr = request.getParameter("rdnattr");
		if ( ldapType == null){
			ldapType = StringDecoder.decode("");
		}
		if ( uofilter == null){
			uofilter = "";
		}
		if ( userNameAttr == null){
			userNameAttr = "";
		}
		if ( rdnAttr == null){
			rdnAttr = "";
		}
		// A checkbox: any value, even an empty one, counts as enabled, and only absence means
		// false.
		boolean enabled = (request.getParameter(StringDecoder.decode("")) != null);
		try {
			// The domain is kept only for one particular ldapType. For every other type it is
			// stored as empty, so a stale domain does not survive a type change.
			if ( !ldapType.equals(StringDecoder.decode(""))){
				domain = "";
			}
			AppConfig.getInstance().setConfigValue("adDomain", domain, (short) 1);
			AppConfig.getInstance().setConfigValue("", root, (short) 1);
			AppConfig.getInstance().setConfigValue("adEnabled", ""+enabled, (short) 4);
			AppConfig.getInstance().setConfigValue("adHost", p, (short) 1);
			AppConfig.getInstance().setConfigValue("adMemberOf", memberOf, (short) 1);
			AppConfig.getInstance().setConfigValue("ldapUOFilter", uofilter, (short) 1);
			AppConfig.getInstance().setConfigValue("ldapUserRDNAttr", rdnAttr, (short) 1);
			AppConfig.getInstance().setConfigValue("ldapUserNameAttr", userNameAttr, (short) 1);
			AppConfig.getInstance().setConfigValue("ldapType", ldapType, (short) 1);
			// All values are set first and written once here, so an InvalidInputException from any
			// earlier setter skips the save entirely.
			AppConfig.getInstance().saveConfig();
			// For licence types below 3, the content of a file is also loaded into a request
			// attribute for the page.
			if ( LicBean.getInstance().getLicType() <  3){
				request.setAttribute(StringDecoder.decode(""), FileUtil.load(StringDecoder.decode("")));
			}
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		loadSettings();

	}
	/**
	 * Runs the base handler first, then sets the page title and a three-level breadcrumb trail,
	 * then routes on the action parameter. Each branch ends in exactly one JSP dispatch. A missing
	 * or unrecognised action falls through to loadSettings. The method always returns true.
	 */
	@Override
	public boolean handle() {
		super.handle();
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs (new String [][]{
				{
					"Home", "app"  
				},
				{
					StringDecoder.decode(""), response.encodeURL(StringDecoder.decode(""))
				},
				{
					StringDecoder.decode(""), StringDecoder.decode("")
				}
		});
		String action = request.getParameter(StringDecoder.decode(""));
		if ( action != null && action.equals(StringDecoder.decode(""))){
			saveSmtpSettings();
		}else if ( action != null && action.equals(StringDecoder.decode(""))){
			saveAdSettings();
		}else if ( action != null && action.equals(StringDecoder.decode(""))){
			lookupExchangeHosts();
		}else if ( action != null && action.equals(StringDecoder.decode(""))){
			listPlexUsers();
		}else if ( action != null && action.equals(StringDecoder.decode(""))){
			enablePlexUser();
		}else if ( action != null && action.equals(StringDecoder.decode(""))){
			disablePlexUser();
		}else if ( action != null && action.equals(StringDecoder.decode(""))){
			updateLicense();
		}else{
			loadSettings();
		}
		return true;
	}
	/**
	 * Copies stored configuration into request attributes for the settings JSP. It performs no
	 * writes. Checkbox-style attributes get a decoded marker string when the stored value matches,
	 * or an empty string otherwise, so the JSP can print them directly into the form.
	 */
	private void loadSettings(){
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), Brander.getInstance().getBrandingFolder().getAbsolutePath());
		request.setAttribute("publicIPForUrl", AppConfig.getInstance().getStringValue("publicIPForUrl", ""));
		request.setAttribute("privateIPForUrl", AppConfig.getInstance().getStringValue("privateIPForUrl", ""));
		request.setAttribute("inboundSmtpBindingIP", AppConfig.getInstance().getStringValue("inboundSmtpBindingIP", ""));
		request.setAttribute("inboundSmtpPort", AppConfig.getInstance().getStringValue("inboundSmtpPort", "0"));
		request.setAttribute("inboundSmtpPort2", AppConfig.getInstance().getStringValue("inboundSmtpPort2", "0"));
		request.setAttribute("inboundSmtpPortSSL", AppConfig.getInstance().getStringValue("inboundSmtpPortSSL", "0"));
		// This line and the next feed NetworkUtil's address report into the page. The
		// inboundSmtpBindingIP attribute set a few lines above is overwritten here, so the page
		// sees the report, not the raw value.
		request.setAttribute("httpIP", NetworkUtil.getAddressReport(AppConfig.getInstance().getStringValue("httpIP")));
		request.setAttribute("inboundSmtpBindingIP", NetworkUtil.getAddressReport(AppConfig.getInstance().getStringValue("inboundSmtpBindingIP")));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("smtpServer", ""));
		request.setAttribute( "", AppConfig.getInstance().getStringValue("", StringDecoder.decode("")));
		request.setAttribute("minEmailSizeForSmtp", AppConfig.getInstance().getStringValue("minEmailSizeForSmtp", ""));
		request.setAttribute("useSSLForPublicLinks", AppConfig.getInstance().getStringValue("useSSLForPublicLinks", StringDecoder.decode(""))
				.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("enablePublicLinks", AppConfig.getInstance().getStringValue("enablePublicLinks", StringDecoder.decode(""))
				.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("", "false")
				.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("allowBrowserSwitching", AppConfig.getInstance().getStringValue("allowBrowserSwitching", StringDecoder.decode(""))
				.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("enableNotes", AppConfig.getInstance().getStringValue("enableNotes", StringDecoder.decode(""))
				.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("allowSubDirs4PublicFolders", AppConfig.getInstance().getStringValue("allowSubDirs4PublicFolders", StringDecoder.decode(""))
				.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("", AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
		request.setAttribute("addHtmlLinkAsMimeAttachment", AppConfig.getInstance().getBooleanValue("addHtmlLinkAsMimeAttachment") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("overwriteExistingFileWhenUploading", "false")
				.equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("fileLockingEnabled") ? StringDecoder.decode("") : "");
		request.setAttribute("autoRestart", AppConfig.getInstance().getBooleanValue("autoRestart") ? StringDecoder.decode("") : "");
		// Defaults to on. It is off only when AutoUpdate exists in the config and is false, so a
		// fresh config with no entry shows it enabled. The showIntroVideo line below uses the same
		// rule.
		boolean update = (AppConfig.getInstance().isConfigured("AutoUpdate") && !AppConfig.getInstance().getBooleanValue("AutoUpdate")) ? false : true;
		request.setAttribute(StringDecoder.decode(""), update ? StringDecoder.decode("") : "");
		boolean intro = (AppConfig.getInstance().isConfigured("showIntroVideo")&& !AppConfig.getInstance().getBooleanValue("showIntroVideo")) ? false : true;
		request.setAttribute("showIntroVideo", intro ? StringDecoder.decode("") : "");
		// Tests bit value 256 of the numeric flags setting. A missing flags entry reads as 0, so
		// the attribute is empty.
		request.setAttribute(StringDecoder.decode(""), BitUtils.hasBits(AppConfig.getInstance().getLongValue("flags", 0L), 256L) ? StringDecoder.decode("") : "");
		// Reversed sense compared with the others: the marker is set when disableDragDropUpload is
		// false, so the JSP receives an enabled state.
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("disableDragDropUpload", "false").equalsIgnoreCase("false") ? StringDecoder.decode("") : "");
		request.setAttribute("authDelegateEncType", AppConfig.getInstance().getIntValue("authDelegateEncType", 0)+"");
		request.setAttribute("authDelegateHost", AppConfig.getInstance().getStringValue("authDelegateHost", ""));
		request.setAttribute("authDelegatePort", AppConfig.getInstance().getIntValue("authDelegatePort", 0)+"" );
		
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("XeamsIP", ""));
		request.setAttribute("", AppConfig.getInstance().getStringValue("", ""));
		request.setAttribute("adHost", AppConfig.getInstance().getStringValue("adHost", ""));
		request.setAttribute("adDomain", AppConfig.getInstance().getStringValue("adDomain", ""));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("userHomeRoot", ""));
		request.setAttribute("adMemberOf", AppConfig.getInstance().getStringValue("adMemberOf", ""));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("adEnabled", "false").equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("ldapType", AppConfig.getInstance().getStringValue("ldapType", StringDecoder.decode("")));
		request.setAttribute("unattr", AppConfig.getInstance().getStringValue("ldapUserNameAttr", ""));
		request.setAttribute("rdnattr", AppConfig.getInstance().getStringValue("ldapUserRDNAttr", ""));
		request.setAttribute("uofilter", AppConfig.getInstance().getStringValue("ldapUOFilter", ""));
		if (AppConfig.getInstance().getBooleanValue("autoUpdateTemplate4TB")){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}else{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		if (LicBean.getInstance().isEntOrHigher()){
			request.setAttribute(StringDecoder.decode(""), "");
		}else{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// Smart-host mode counts as off when useSmartHost is stored non-empty and false, or when
		// smtpServer is blank after trimming. For example, useSmartHost=false with
		// smtpServer=mail.local takes the first branch, and so does an empty useSmartHost with a
		// blank server.
		if ((!AppConfig.getInstance().getStringValue("useSmartHost", "").equals("") && !AppConfig.getInstance().getBooleanValue("useSmartHost"))
				|| AppConfig.getInstance().getStringValue("smtpServer").trim().length() <= 0){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
		}else{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");
		}
		if (AppConfig.getInstance().getBooleanValue("inboundSmtpIsOpenRelay")){
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}else{
			request.setAttribute(StringDecoder.decode(""), "");
		}
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		dispatchToJsp(StringDecoder.decode(""));
	}
	/**
	 * Queries the configured adHost for distinguished names through an LdapFactory directory and
	 * renders them as markup, escaping each name. Three outcomes set a message: no adHost, no
	 * names, or a VelroniaException. The empty-host and empty-list cases dispatch and return
	 * early. The other paths share the final dispatch, so each call forwards exactly once.
	 */
	private void lookupExchangeHosts(){
		if ( AppConfig.getInstance().getStringValue("adHost", "").equals("")){
			request.setAttribute(StringDecoder.decode(""), 
					StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return;
		}
		String exch = AppConfig.getInstance().getStringValue("adHost");
		LdapDirectory ldap = LdapFactory.getInstance().createDirectory(LdapFactory.LdapType.ltExchange);
		try {
			// A null list and an empty list are treated alike.
			List list = ldap.getDNs(exch);
			if ( list == null || list.size() == 0){
				request.setAttribute(StringDecoder.decode(""), 
						StringDecoder.decode(""));
				
				dispatchToJsp(StringDecoder.decode(""));
				return;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(StringDecoder.decode(""));
			sb.append(StringDecoder.decode(""));

			for ( int i = 0; i< list.size(); i++){
				sb.append(StringDecoder.decode("")).append(escapeHtml((String)list.get(i))).append(StringDecoder.decode("")); 
			}
			sb.append(StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), sb.toString());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			request.setAttribute(StringDecoder.decode(""), 
					StringDecoder.decode(""));
			
		}
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * This saves the Inbound SMTP Server settings to the appConfig file.
	 */
	private void saveSmtpSettings(){
		String bindIP = request.getParameter("inboundSmtpBindingIP");
		String port1 = request.getParameter("inboundSmtpPort");
		String port2 = request.getParameter("inboundSmtpPort2");
		// Each blank or absent port field becomes "0" before parsing and storing.
		String port3 = request.getParameter("inboundSmtpPortSSL");
		if ( port1 == null || port1.isEmpty()){
			port1 = "0";
		}
		if ( port2 == null || port2.isEmpty()){
			port2 = "0";
		}
		if ( port3 == null || port3.isEmpty()){
			port3 = "0";
		}
		
		String smartHost = request.getParameter("useSmartHost");
		String minEmailSize = request.getParameter("minEmailSizeForSmtp");
		
		// Checkboxes: the presence of the parameter means true.
		boolean isOpenRelay = (request.getParameter(StringDecoder.decode("")) != null);
		boolean isPublicLinkSupportOn = (request.getParameter("") != null);
		boolean isHtmlLinkAsAttach = (request.getParameter("addHtmlLinkAsMimeAttachment") != null);
		String encMode = request.getParameter("authDelegateEncType");
		String validationServer = request.getParameter("authDelegateHost");
		String validationPort = request.getParameter("authDelegatePort");
		String xEAMSServer = request.getParameter(StringDecoder.decode(""));
		int enableEntourage;
		try {
			// Integer.parseInt also throws NumberFormatException for a null string, so a missing
			// field and a non-numeric one both fall back to 7, with a warning log.
			enableEntourage = Integer.parseInt( request.getParameter(""));
		} catch (NumberFormatException e) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
			enableEntourage = 7;
		}
		if ( bindIP.equals(StringDecoder.decode(""))){
			bindIP = "";
		}
		int p1;
		try {
			p1 = Integer.parseInt(port1);
		} catch (NumberFormatException e) {
			// A bad first port is recorded as an error message, but the save goes on with p1 = 0
			// for the port check. The raw text is still what gets stored below.
			p1 = 0;
			request.setAttribute(StringDecoder.decode(""), 
								StringDecoder.decode(""));
		}
		// Make sure the port is available before saving
		if ( smartHost.equals(StringDecoder.decode("")) && !isPortAvailable(p1)){
			request.setAttribute(StringDecoder.decode(""), 
					StringDecoder.decode(""));
			loadSettings();
			return;
		}
		// A non-numeric delegate port is replaced by "0" before being stored and parsed below.
		if ( !FileUtil.isNumeric(validationPort)){
			validationPort = "0";
			request.setAttribute(StringDecoder.decode(""), 
					StringDecoder.decode(""));
		}
		
		// The three ports are summed as a cheap change test, compared after the save. For example,
		// old values 25, 0, 0 give 25, and new values 25, 587, 0 give 612, so the workers restart.
		int oldPort = AppConfig.getInstance().getIntValue("inboundSmtpPort", 0) + 
					  AppConfig.getInstance().getIntValue("inboundSmtpPort2", 0) + 
					  AppConfig.getInstance().getIntValue("inboundSmtpPortSSL", 0) ;
		
		try {
			// setConfigValue returns false for a key that does not exist yet, and addConfigValue
			// then creates it with the given type code. This pattern repeats for every key, so the
			// first save on a new config creates all of them.
			if (!AppConfig.getInstance().setConfigValue("authDelegateEncType", encMode)){
				AppConfig.getInstance().addConfigValue("authDelegateEncType", encMode, (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("authDelegateHost", validationServer)){
				AppConfig.getInstance().addConfigValue("authDelegateHost", validationServer, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("authDelegatePort", validationPort)){
				AppConfig.getInstance().addConfigValue("authDelegatePort", validationPort, (short) 2);
			}
			// The verification cache is reconfigured right away with the new host, port and mode,
			// before the config file is saved.
			VerificationCache.getInstance().configure(validationServer, Integer.parseInt(validationPort), Integer.parseInt(encMode));

			if (!AppConfig.getInstance().setConfigValue("inboundSmtpBindingIP", bindIP)){
				AppConfig.getInstance().addConfigValue("inboundSmtpBindingIP", bindIP, (short) 1);
			}
			if (!AppConfig.getInstance().setConfigValue("inboundSmtpPort", port1)){
				AppConfig.getInstance().addConfigValue("inboundSmtpPort", port1, (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("inboundSmtpPort2", port2)){
				AppConfig.getInstance().addConfigValue("inboundSmtpPort2", port2, (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("inboundSmtpPortSSL", port3)){
				AppConfig.getInstance().addConfigValue("inboundSmtpPortSSL", port3, (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("useSmartHost", smartHost)){
				AppConfig.getInstance().addConfigValue("useSmartHost", smartHost, (short) 4);
			}
			if (!AppConfig.getInstance().setConfigValue("addHtmlLinkAsMimeAttachment",  isHtmlLinkAsAttach+"")){
				AppConfig.getInstance().addConfigValue("addHtmlLinkAsMimeAttachment",  isHtmlLinkAsAttach+"", (short) 4);
			}
			if ( !AppConfig.getInstance().setConfigValue("inboundSmtpIsOpenRelay", isOpenRelay+"")){
				AppConfig.getInstance().addConfigValue("inboundSmtpIsOpenRelay", isOpenRelay+"", (short) 4);
			}
			if ( !AppConfig.getInstance().setConfigValue("", isPublicLinkSupportOn+"")){
				AppConfig.getInstance().addConfigValue("", isPublicLinkSupportOn+"", (short) 4);
			}
			if ( !AppConfig.getInstance().setConfigValue("", enableEntourage+"")){
				AppConfig.getInstance().addConfigValue("", enableEntourage+"", (short) 2);
			}
			if ( !AppConfig.getInstance().setConfigValue("minEmailSizeForSmtp", minEmailSize)){
				AppConfig.getInstance().addConfigValue("minEmailSizeForSmtp", minEmailSize, (short) 1);
			}
			if ( !AppConfig.getInstance().setConfigValue("XeamsIP", xEAMSServer)){
				AppConfig.getInstance().addConfigValue("XeamsIP", xEAMSServer, (short) 1);
			}

			// Nothing reaches disk until this single save, so an InvalidInputException from any
			// setter above leaves the file unchanged and skips the restart.
			AppConfig.getInstance().saveConfig();
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			int newPort = AppConfig.getInstance().getIntValue("inboundSmtpPort", 0) + 
				 		  AppConfig.getInstance().getIntValue("inboundSmtpPort2", 0) + 
				 		  AppConfig.getInstance().getIntValue("inboundSmtpPortSSL", 0) ;
			// The stop comes before the start so that the workers release the old ports before
			// binding the new ones.
			if ( newPort != oldPort){
				// Restart only if there is a change
				MailFilter.getInstance().stopWorkers();
				MailFilter.getInstance().startWorkers();
			}
		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(e.getMessage()).toString());
			request.setAttribute(StringDecoder.decode(""), 
					StringDecoder.decode(""));
		}
		loadSettings();
	}
	/**
	 * Returns true without checking when the decoded system property matches. It also returns true
	 * when smtpServer is neither "localhost" nor local according to NetworkUtil. It returns false
	 * only for a local server whose stored port equals the requested one, and logs that server's
	 * name. For example, a local server on 25 with port = 25 gives false.
	 */
	private boolean isPortAvailable(int port) {
		boolean result = true;
		if ( System.getProperty(StringDecoder.decode(""), "false").equalsIgnoreCase(StringDecoder.decode(""))){
			return result;
		}
		// The check applies only to a local SMTP server whose configured port
		// equals the requested one.

		int oldPort = AppConfig.getInstance().getIntValue("", 0);
		// A missing smtpServer reads as empty. That is not "localhost", so the outcome then rests
		// on NetworkUtil.isLocalHost.
		String smtpServer = AppConfig.getInstance().getStringValue("smtpServer", "");
		if ( !smtpServer.equalsIgnoreCase("localhost") && 
			 !NetworkUtil.isLocalHost(smtpServer)){
			return result;
		}
		if ( oldPort == port){
			result = false;
			LoggingFW.log(30000, this, 
					new StringBuilder(StringDecoder.decode("")).append(smtpServer).append(StringDecoder.decode("")).toString());
		}
		return result;
	}

}
