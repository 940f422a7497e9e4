/*
 * Handles the admin requests for advanced settings. handle reads a command parameter and runs one
 * private action. Each action reads request parameters, updates the AppConfig singleton, the user
 * list, the public-folder filter or files on disk, then sets request attributes and forwards to a
 * JSP. Actions that save end by calling a display method (showSettingsPage, showQuickShareSettings
 * or listPlexUsers), so the page is drawn again from the values just stored. All state comes from
 * the inherited request and response and from application singletons.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.ldap.LdapConnectionFactory;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.net.mail.SmtpAddressChecker;
import com.velronia.commons.util.Bits;
import com.velronia.commons.util.DirectoryCleaner;
import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.wefmanager.bean.Brander;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.bean.QuickShareBean;
import com.velronia.wefmanager.maintenance.SmtpAttachmentLinker;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;
import com.velronia.wefmanager.util.AppPaths;
import com.velronia.wefmanager.util.ConfigFileFilter;
import com.velronia.wefmanager.util.LicenseManager2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.StringDecoder;

/**
 * Declares no fields of its own, so every action works only through the inherited request and
 * response and the shared singletons.
 */
public class AdvancedConfig extends SynaManHandler {

	/**
	 * Keeps only users whose isPlex is true and publishes them as the "users" attribute, together
	 * with the enablePublicLinks value, before forwarding. enablePlexUser and disablePlexUser end
	 * here so the list shows their change.
	 */
	private void listPlexUsers() {
		request.setAttribute("enablePublicLinks", AppConfig.getInstance().getStringValue("enablePublicLinks", StringDecoder.decode("")));

		List allUsers = UserManager.getInstance().getUsers();
		// The capacity is only a sizing guess: 10 users give an initial capacity of 10/2+2 = 7,
		// and the ArrayList grows if more of them qualify.
		List users = new ArrayList(allUsers.size() / 2 + 2); // Just ensuring that this list
															 // contains enough space
		for (int i = 0; i < allUsers.size(); i++) {
			// The list is raw, so each element is cast; an element that is not a UserHolder would
			// throw ClassCastException here.
			if (((UserHolder)allUsers.get(i)).isPlex()) {
				users.add((UserHolder)allUsers.get(i));
			}
		}
		request.setAttribute("users", users);

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Reads the LDAP/AD form, replaces missing optional fields with empty strings, writes every
	 * value, saves once and redraws the settings page whether or not the save succeeded.
	 */
	private void saveAdSettings() {
		String e, host, smb, groups, type, uofilter, unattr, rdnattr;
		host   = request.getParameter("adHost");
		smb    = request.getParameter("adDomain");
		e      = request.getParameter("");
		groups = request.getParameter("adMemberOf");
		type   = request.getParameter("ldapType");
		uofilter = request.getParameter("uofilter");
		unattr = request.getParameter("unattr");
		rdnattr = request.getParameter("rdnattr");

		// These defaults keep type.equals below from seeing null and make the stored values empty
		// text rather than null.
		if (type == null) {
			type = StringDecoder.decode("");
		}
		if (uofilter == null) {
			uofilter = "";
		}
		if (unattr == null) {
			unattr = "";
		}
		if (rdnattr == null) {
			rdnattr = "";
		}
			
		// A checkbox counts as ticked whenever its parameter is present, whatever its value.
		boolean enabled = request.getParameter(StringDecoder.decode("")) != null;
		try {
			if ( !type.equals(StringDecoder.decode(""))) {
				// The AD domain is only kept for the matching LDAP type.
				smb = "";
			}
			// The short argument is a type code; throughout this class 1 goes with text, 2 with
			// numbers and 4 with true/false values.
			AppConfig.getInstance().setConfigValue("adDomain", smb, (short) 1 );
			AppConfig.getInstance().setConfigValue("", e, (short) 1);
			AppConfig.getInstance().setConfigValue("adEnabled", Boolean.toString(enabled), (short) 4 );
			AppConfig.getInstance().setConfigValue("adHost", host, (short) 1 );
			AppConfig.getInstance().setConfigValue("adMemberOf", groups, (short) 1 );
			AppConfig.getInstance().setConfigValue("ldapUOFilter", uofilter, (short) 1 );
			AppConfig.getInstance().setConfigValue("ldapUserRDNAttr", rdnattr, (short) 1 );
			AppConfig.getInstance().setConfigValue("ldapUserNameAttr", unattr, (short) 1 );
			AppConfig.getInstance().setConfigValue("ldapType", type, (short) 1);
			// Runs only after every set call; an InvalidInputException from any earlier set skips
			// this save and goes to the catch.
			AppConfig.getInstance().saveConfig();
			// License types below 3 get an extra attribute whose text is read from a file.
			if ( LicBean.getInstance().getLicType() < 3 ) {
				request.setAttribute(StringDecoder.decode(""), FileUtils.readFile(StringDecoder.decode("")) );
			}
		} catch (InvalidInputException e2) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e2.getMessage());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		showSettingsPage();
	}

	/**
	 * Looks the user up by login; an unknown login only sets a message. A user who is already plex
	 * is left alone, so no save happens; otherwise the flag is set and the whole user list is
	 * saved through UserManager.
	 */
	private void enablePlexUser() {
		String userLogin = request.getParameter(StringDecoder.decode(""));
		UserHolder user = UserManager.getInstance().fetchUserByLogin(userLogin);
		if ( user == null ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			
		} else {
			if ( user.isPlex() ) {
				// Already enabled
			} else {
				 user.setPlex(true);
				 UserManager.getInstance().save();
			}
		}

		// Runs on every path, so the page always shows the current plex users.
		listPlexUsers();
	 }

	 /**
	  * Presents the QuickShare settings page
	  */
	 private void showQuickShareSettings() {
		 // Replaces the title and breadcrumbs that handle set with ones for this page.
		 setDeeperPageTitle( StringDecoder.decode("") );
		 setBreadcrumbs( new String [][] {
								{ "Home", "app" },
								{ StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) },
								{ StringDecoder.decode(""), StringDecoder.decode("") }
						});

		 // Checkbox
		 boolean disabled = ! Bits.containsBits(AppConfig.getInstance().getLongValue("flags", 0L), 512L);
		 // The value is non-empty when bit 512 of flags is clear. saveQuickShareSettings sets that
		 // bit when its checkbox is absent, so the two agree: flags 0 gives the non-empty value,
		 // flags 512 gives "".
		 request.setAttribute(StringDecoder.decode(""), disabled ? StringDecoder.decode("") : "");

		 // Path
		 request.setAttribute(StringDecoder.decode(""), AppPaths.getInstance().getFolder(3).getAbsolutePath());

		 // Days
		 request.setAttribute(StringDecoder.decode(""), Integer.toString( AppConfig.getInstance().getIntValue("numDaysQuickShare", 15) ));

		 // Max size for receiving documents
		 request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("maxSizeForQSReceiving", StringDecoder.decode("")) );

         // If level is not EE or greater, show an indication so.
         int lic = (new LicenseManager2()).evaluateLicenseStatus(true);
         // A license status below 3 only adds a notice; the page is still rendered with the
         // current values.
         if ( lic < 3 ) {
             request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
         }

		 // Available QuickShares
		 List qs = listQuickShares();
		 // The folder is scanned again on each view, so the list matches what is on disk.
		 request.setAttribute(StringDecoder.decode(""), qs);

		 // Dispatch
		 dispatchToJsp(StringDecoder.decode(""));
	 }

	 /**
	  * Mirror of enablePlexUser: an unknown login yields a message that embeds the login, a
	  * non-plex user is left unsaved, and the list is shown afterwards.
	  */
	 private void disablePlexUser() {
		 String userLogin = request.getParameter(StringDecoder.decode(""));
		 UserHolder user = UserManager.getInstance().fetchUserByLogin(userLogin);
		 if ( user == null ) {
			 request.setAttribute(StringDecoder.decode(""),
					 new StringBuilder(StringDecoder.decode("")).append(userLogin).append(StringDecoder.decode("")).toString());
		 } else {
			 if ( user.isPlex() ) {
				 user.setPlex(false);
				 UserManager.getInstance().save();
			 } else {
				 // Already disabled
			 }
		 }

		 listPlexUsers();
	 }

	 /**
	  * Wraps each entry of the QuickShare folder (AppPaths folder 3) in a QuickShareBean. A
	  * missing folder gives an empty list.
	  */
	 private List<QuickShareBean> listQuickShares() {
		List<QuickShareBean> list = new ArrayList<QuickShareBean>();
		File dir = new File( AppPaths.getInstance().getFolderPath(3) );
		if ( dir.exists() && dir.isDirectory() ) {
			File [] files = dir.listFiles();
			for (File file : files) {
				try {
					// An entry the constructor rejects is logged at level 20000 and skipped, so
					// one bad entry does not hide the rest.
					QuickShareBean qb = new QuickShareBean(file);
					list.add( qb );
				} catch (InvalidInputException e) {
					LoggingFW.log(20000, this, StringDecoder.decode("") + e.getMessage());
				}
			}
		}
		return list;
	}

	/**
	 * Sets the title and breadcrumbs shared by the actions, then compares the command parameter
	 * with each decoded name in turn; the first match runs and a null or unknown command shows the
	 * settings page. Returns true on every path.
	 */
	@Override
	public boolean handle() {
		// Runs the parent handling before anything here reads the request or writes the response.
		super.handle();

		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs( new String [][] {
									    { "Home", "app" },
									    { StringDecoder.decode(""), response.encodeURL(StringDecoder.decode("")) },
									    { StringDecoder.decode(""), StringDecoder.decode("") }
									  });

		String ccmd = request.getParameter(StringDecoder.decode(""));
		// Each branch checks ccmd for null itself, so a request without the parameter falls
		// through to the final else.
		if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			saveSmtpSettings();
		} else if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			saveAdSettings();
		} else if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			fetchExchangeServers();
		} else if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			listPlexUsers();
		} else if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			enablePlexUser();
		} else if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			disablePlexUser();
		} else if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			managePublicFolders();
		} else if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			showQuickShareSettings();
		} else if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			saveQuickShareSettings();
		} else if ((ccmd) != null && (ccmd.equals(StringDecoder.decode("")))) {
			deleteQuickShare();
		} else {
			showSettingsPage();
		}
		
		return true;
	}

	/**
	 * Receives the parameters from the Advanced Config page and saves the changes.
	 */
	private void saveSmtpSettings()
	{
		// Reads the SMTP, relay and delegated-authentication form, checks for a relay loop, stores
		// every value, saves once and restarts the SMTP handlers if the port total changed.
		String serverHost, sp, sp2, useSSL;

		serverHost = request.getParameter("inboundSmtpBindingIP");
		sp = request.getParameter("inboundSmtpPort");
		sp2 = request.getParameter("inboundSmtpPort2");
        useSSL = request.getParameter("inboundSmtpPortSSL");
		// Blank ports become "0" so both the parse below and the stored values are numbers.
		if ( sp == null || sp.isEmpty() ) {
			sp = "0";
		}
		if ( sp2 == null || sp2.isEmpty() ) {
			sp2 = "0";
		}
		if ( useSSL == null || useSSL.isEmpty() ) {
			useSSL = "0";
		}

		String ishost = request.getParameter("useSmartHost");
		String smailsize = request.getParameter("minEmailSizeForSmtp");
		// Each of these three booleans is true whenever its parameter is present, whatever its
		// value.
		boolean relay = (request.getParameter(StringDecoder.decode(""))) != null;
		boolean trail = (request.getParameter("")) != null;
		boolean attachment = (request.getParameter("addHtmlLinkAsMimeAttachment")) != null;

		// Authentication delegation settings
		String authMethod = request.getParameter("authDelegateEncType");
		String authHost = request.getParameter("authDelegateHost");
		String authPort = request.getParameter("authDelegatePort");
		String xeamsIP = request.getParameter(StringDecoder.decode(""));

		// Falls back to 7 when the parameter is missing or not a number; Integer.parseInt(null)
		// also throws NumberFormatException, so a missing value is logged at level 30000 too.
		int sma = 7;
		try {
			sma = Integer.parseInt((request.getParameter("")));
		} catch (NumberFormatException ignore) {
			LoggingFW.log(30000, this, StringDecoder.decode(""));
		}

		if ((serverHost).equals(StringDecoder.decode(""))) {
			serverHost = "";
		}

		// If sp is not a number, nsp stays 0 and an error attribute is set, but saving goes on and
		// the raw sp text is still stored.
		int nsp = 0;
		try {
			nsp = Integer.parseInt(sp);
		} catch (NumberFormatException e1) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			// Fall thru
		}

		// The loop check runs only for this one useSmartHost value; if it fails the method returns
		// before any setting is written.
		if ((ishost).equals(StringDecoder.decode(""))) {
			if ( ! checkSmtpRelayLoop(nsp) ) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				showSettingsPage();
				return ;
			}
		}

		// A non-numeric port is replaced by "0" before it is stored and passed to parseInt, and a
		// warning attribute is set.
		if ( !FileUtils.isNumeric(authPort)) {
			authPort = "0";
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// Check to see if one of the ports are changing. If yes, we need to restart the smtp servers
		int total1 = AppConfig.getInstance().getIntValue("inboundSmtpPort", 0) +
					 AppConfig.getInstance().getIntValue("inboundSmtpPort2", 0) +
					 AppConfig.getInstance().getIntValue("inboundSmtpPortSSL", 0);

		// Each setting follows one pattern: setConfigValue is tried first and, when it returns
		// false, addConfigValue creates the entry with the given type code.
		try {
			if (!AppConfig.getInstance().setConfigValue("authDelegateEncType", authMethod)) {
				AppConfig.getInstance().addConfigValue("authDelegateEncType", authMethod, (short) 2);
			}

			if (!AppConfig.getInstance().setConfigValue("authDelegateHost", authHost)) {
				AppConfig.getInstance().addConfigValue("authDelegateHost", authHost, (short) 1);
			}

			if (!AppConfig.getInstance().setConfigValue("authDelegatePort", authPort)) {
				AppConfig.getInstance().addConfigValue("authDelegatePort", authPort, (short) 2);
			}
			// The address checker is reconfigured from the new values right away, before
			// saveConfig runs.
			SmtpAddressChecker.getInstance().configure(authHost, Integer.parseInt(authPort), Integer.parseInt(authMethod));

			if (!AppConfig.getInstance().setConfigValue("inboundSmtpBindingIP", serverHost)) {
				AppConfig.getInstance().addConfigValue("inboundSmtpBindingIP", serverHost, (short) 1);
			}

			if (!AppConfig.getInstance().setConfigValue("inboundSmtpPort", sp)) {
				AppConfig.getInstance().addConfigValue("inboundSmtpPort", sp, (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("inboundSmtpPort2", sp2)) {
				AppConfig.getInstance().addConfigValue("inboundSmtpPort2", sp2, (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("inboundSmtpPortSSL", useSSL)) {
				AppConfig.getInstance().addConfigValue("inboundSmtpPortSSL", useSSL, (short) 2);
			}
			if (!AppConfig.getInstance().setConfigValue("useSmartHost", ishost)) {
				AppConfig.getInstance().addConfigValue("useSmartHost", ishost, (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("addHtmlLinkAsMimeAttachment", Boolean.toString(attachment)))
			{
				AppConfig.getInstance().addConfigValue("addHtmlLinkAsMimeAttachment", Boolean.toString(attachment), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("inboundSmtpIsOpenRelay", Boolean.toString(relay)))
			{
				AppConfig.getInstance().addConfigValue("inboundSmtpIsOpenRelay", Boolean.toString(relay), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("", Boolean.toString(trail)))
			{
				AppConfig.getInstance().addConfigValue("", Boolean.toString(trail), (short) 4);
			}

			if (!AppConfig.getInstance().setConfigValue("", Integer.toString(sma)))
			{
				AppConfig.getInstance().addConfigValue("", Integer.toString(sma), (short) 2);
			}


			if (!AppConfig.getInstance().setConfigValue("minEmailSizeForSmtp", smailsize)) {
				AppConfig.getInstance().addConfigValue("minEmailSizeForSmtp", smailsize, (short) 1);
			}

			if (!AppConfig.getInstance().setConfigValue("XeamsIP", xeamsIP)) {
				AppConfig.getInstance().addConfigValue("XeamsIP", xeamsIP, (short) 1);
			}

			// One save covers every value set above; an InvalidInputException before this point
			// skips it and the port comparison.
			AppConfig.getInstance().saveConfig();

			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));

			// Since the ports are saved, we can now see if we need to restart the SMTP servers
			int total2 = AppConfig.getInstance().getIntValue("inboundSmtpPort", 0) +
						 AppConfig.getInstance().getIntValue("inboundSmtpPort2", 0) +
						 AppConfig.getInstance().getIntValue("inboundSmtpPortSSL", 0);

			// Only the sum is compared, e.g. stored ports 25, 0, 0 give 25 and new ports 2525, 0,
			// 0 give 2525, so the handlers restart. flushHandlers runs before initHandlers so the
			// handlers are rebuilt from the ports just saved.
			if ( total1 != total2 ) {
				//
				// Restart SMTP servers
				//
				SmtpAttachmentLinker.getInstance().flushHandlers();
				SmtpAttachmentLinker.getInstance().initHandlers();
			}

		} catch (InvalidInputException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		// Also reached after a failed save, so the page shows whatever values are stored.
		showSettingsPage();
	}

	/**
	 * Prepares to display the advanced settings page
	 */
	private void showSettingsPage()
	{
		// Copies stored settings into request attributes for the JSP. Most booleans become either
		// a decoded marker string or "", so the page can write a checkbox attribute or nothing.
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""),  Brander.getInstance().getBrandingFolder().getAbsolutePath() );

		request.setAttribute("publicIPForUrl", AppConfig.getInstance().getStringValue("publicIPForUrl", ""));
		request.setAttribute("privateIPForUrl", AppConfig.getInstance().getStringValue("privateIPForUrl", ""));
		request.setAttribute("inboundSmtpBindingIP", AppConfig.getInstance().getStringValue("inboundSmtpBindingIP", ""));
		request.setAttribute("inboundSmtpPort", AppConfig.getInstance().getStringValue("inboundSmtpPort", "0"));
		request.setAttribute("inboundSmtpPort2", AppConfig.getInstance().getStringValue("inboundSmtpPort2", "0"));
		request.setAttribute("inboundSmtpPortSSL", AppConfig.getInstance().getStringValue("inboundSmtpPortSSL", "0"));

		request.setAttribute("httpIP", NetworkUtils.formatAddressHtml( AppConfig.getInstance().getStringValue("httpIP")));
		// Overwrites the raw value set a few lines above with the HTML-formatted address, so the
		// JSP sees the formatted one.
		request.setAttribute("inboundSmtpBindingIP", NetworkUtils.formatAddressHtml( AppConfig.getInstance().getStringValue("inboundSmtpBindingIP")));
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("smtpServer", ""));
		request.setAttribute("", AppConfig.getInstance().getStringValue("", StringDecoder.decode("")));
		request.setAttribute("minEmailSizeForSmtp", AppConfig.getInstance().getStringValue("minEmailSizeForSmtp", ""));
		// Pattern used for several flags: the stored text is compared ignoring case, and a match
		// yields the marker while anything else yields "".
		request.setAttribute("useSSLForPublicLinks", AppConfig.getInstance().getStringValue("useSSLForPublicLinks", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("enablePublicLinks", AppConfig.getInstance().getStringValue("enablePublicLinks", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("", "false").equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("allowBrowserSwitching", AppConfig.getInstance().getStringValue("allowBrowserSwitching", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("enableNotes", AppConfig.getInstance().getStringValue("enableNotes", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("allowSubDirs4PublicFolders", AppConfig.getInstance().getStringValue("allowSubDirs4PublicFolders", StringDecoder.decode("")).equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute("", AppConfig.getInstance().getBooleanValue("") ? StringDecoder.decode("") : "");
		request.setAttribute("addHtmlLinkAsMimeAttachment", AppConfig.getInstance().getBooleanValue("addHtmlLinkAsMimeAttachment") ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("overwriteExistingFileWhenUploading", "false").equalsIgnoreCase(StringDecoder.decode("")) ? StringDecoder.decode("") : "");
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getBooleanValue("fileLockingEnabled") ? StringDecoder.decode("") : "");
		request.setAttribute("autoRestart", AppConfig.getInstance().getBooleanValue("autoRestart") ? StringDecoder.decode("") : "");
		
		// A missing AutoUpdate key counts as on; once the key is configured, its boolean value
		// decides. showIntroVideo below uses the same rule.
		boolean autoUpdateFlags = ( ! AppConfig.getInstance().isConfigured("AutoUpdate")) || AppConfig.getInstance().getBooleanValue("AutoUpdate");
		request.setAttribute(StringDecoder.decode(""), autoUpdateFlags ? StringDecoder.decode("") : "");

		autoUpdateFlags = ( ! AppConfig.getInstance().isConfigured("showIntroVideo")) || AppConfig.getInstance().getBooleanValue("showIntroVideo");
		request.setAttribute("showIntroVideo", autoUpdateFlags ? StringDecoder.decode("") : "");
		
		// Bit 256 of flags drives this attribute, the same way bit 512 drives the QuickShare
		// checkbox.
		request.setAttribute(StringDecoder.decode(""), Bits.containsBits(AppConfig.getInstance().getLongValue("flags", 0L), 256L) ? StringDecoder.decode("") : "");
		// The marker is set when the stored value is "false" or the key is missing, since the
		// default is also "false".
		request.setAttribute(StringDecoder.decode(""), AppConfig.getInstance().getStringValue("disableDragDropUpload", "false").equalsIgnoreCase("false") ? StringDecoder.decode("") : "");
		request.setAttribute("authDelegateEncType", Integer.toString(AppConfig.getInstance().getIntValue("authDelegateEncType", 0)) );
		request.setAttribute("authDelegateHost", AppConfig.getInstance().getStringValue("authDelegateHost", "") );
		request.setAttribute("authDelegatePort", Integer.toString(AppConfig.getInstance().getIntValue("authDelegatePort", 0)) );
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
		request.setAttribute(StringDecoder.decode(""), Integer.toString(AppConfig.getInstance().getIntValue("acdHomeDir", 0)) );
		 
		if(AppConfig.getInstance().getBooleanValue("autoUpdateTemplate4TB")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		 
		// Enterprise-or-higher licenses get "" here; lower ones get a decoded value instead.
		if(LicBean.getInstance().isEntOrHigher()) {
			request.setAttribute(StringDecoder.decode(""), "");
		}
		else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		 
		// Pick a method
		if ((AppConfig.getInstance().getStringValue("useSmartHost", "").equals("") ||
			 AppConfig.getInstance().getBooleanValue("useSmartHost")) && AppConfig.getInstance().getStringValue("smtpServer").trim().length() > 0)
		{
			// Taken when useSmartHost is unset or true and smtpServer is not blank after trimming:
			// useSmartHost unset with smtpServer " mail " trims to length 4 and lands here, while
			// an empty smtpServer goes to the else branch.
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");		// Don't add the 'checked' attribute
		}
		else {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			request.setAttribute(StringDecoder.decode(""), "");		// Don't add the 'checked' attribute
		} 

		// Is open relay?
		if (AppConfig.getInstance().getBooleanValue("inboundSmtpIsOpenRelay")) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		} else {
			request.setAttribute(StringDecoder.decode(""), "");		// Don't add the 'checked' attribute
		}

		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		 
		// Every attribute is set before this single forward.
		dispatchToJsp(StringDecoder.decode(""));
	}

	 /**
	  * Saves QuickShare settings
	  */
	 private void saveQuickShareSettings() {

         // If level is not EE or greater, show an indication so and exit
         int lic = (new LicenseManager2()).evaluateLicenseStatus(true);
         // Below license status 3 the submitted form is ignored: bit 512 is set, which the page
         // shows as unticked, the change is saved and the page is redrawn.
         if ( lic < 3 ) {
             // Disabled
             AppConfig.getInstance().setFlag( 512L, true );
             AppConfig.getInstance().saveConfig();
             featureLimitedToEE();
             showQuickShareSettings();
             return;
         }

		 // Disabled
		 String s = request.getParameter(StringDecoder.decode(""));
		 // A missing checkbox parameter means QuickShare is turned off.
		 boolean disabled = s == null;

		 // Path
		 String pathTo = request.getParameter(StringDecoder.decode(""));
		 // The path is accepted as given
		 int nDays = FileUtils.toInt(request.getParameter(StringDecoder.decode("")), 15);  // Defaulting to 15, if not given or incorrect

		 // Get the current location of quick shares, in case the location was changed (in which case, we'll need to move the folder
		 String existingDir = AppPaths.getInstance().getFolder(3).getAbsolutePath();

		// Flags
		 long flags = AppConfig.getInstance().getLongValue("flags", 0L);
		 // With flags 768 (512+256), turning it off leaves 768 and turning it on gives 256; other
		 // bits are kept.
		 long newFlags = disabled ? Bits.setBits(flags, 512L) : Bits.clearBits(flags, 512L);

		 File orig = new File(existingDir);
		 File copy = new File(pathTo);
		 // File.equals compares pathnames, not the directories they name, so a differently spelled
		 // path to the same folder counts as a move.
		 if ( orig.equals(copy)) {
			 // The location was not changed, so nothing additional needs to be done here
		 } else {
			 // Copy the contents of the original directory to the new location
			 // Create the new directory, if it doesn't already exist
			 if ( copy.exists() ||  copy.mkdirs()) {
					// Great, proceed to copy all files to the new location
					List<String> inaccessible = new ArrayList<String>();
					// Contents are copied before the original folder is deleted, so the files
					// exist in the new location before the old one goes.
					DirectoryCleaner.copyDirectory(orig, copy, inaccessible);

					// Clean-up
					DirectoryCleaner.deleteDirectory(orig);
					
			 } else {
				 // Unable to create the new location
				 request.setAttribute("errorMsg", StringDecoder.decode(""));
				 // If the new folder cannot be found or made, the method returns before any
				 // setting is written.
				 showQuickShareSettings();
				 return;
			 }
		 }

		 try {
			 String maxSize = null;
			 String error = null;
			 // maxSize holds the raw parameter from the assignment in the condition; a size that
			 // parses to 0 or less is replaced by a decoded default and an error is queued, but
			 // saving still goes ahead.
			 if ( FileUtils.parseSize(maxSize = request.getParameter(StringDecoder.decode(""))) <= 0 ) {
				 maxSize = StringDecoder.decode("");
				 error = StringDecoder.decode("");
			 }

			 // All four values are written and saved together; the page then shows either the
			 // success message or the size error.
			 AppConfig.getInstance().setConfigValue("numDaysQuickShare", Integer.toString(nDays), (short) 2);
			 AppConfig.getInstance().setConfigValue("qsPath", pathTo, (short) 1);
			 AppConfig.getInstance().setConfigValue("flags", Long.toString(newFlags), (short) 2);
			 AppConfig.getInstance().setConfigValue("maxSizeForQSReceiving", maxSize, (short) 1);
			 AppConfig.getInstance().saveConfig();
			 if ( error == null ) {
				 request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			 } else {
				 request.setAttribute("errorMsg", error);
			 }
		 } catch (InvalidInputException e1) {
			 // A failed set or save is only logged; the settings page is still shown.
			 LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
		 }

		 showQuickShareSettings();
	 }

	/**
	 * Needs adHost to be configured, lists users from the directory the factory returns for
	 * ltExchange and builds markup from them. Each path forwards exactly once: the early returns
	 * forward themselves, and the rest reach the final forward.
	 */
	private void fetchExchangeServers() {
		if (AppConfig.getInstance().getStringValue("adHost", "").equals(""))
		{
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			dispatchToJsp(StringDecoder.decode(""));
			return ;
		}
		String adHost = AppConfig.getInstance().getStringValue("adHost");

		LdapDirectory ldapDir = LdapConnectionFactory.getInstance().getDirectory(LdapConnectionFactory.LdapType.ltExchange);
		try {
			List <String> lst = ldapDir.listUsers(adHost);

			// A null or empty result is treated the same: a message and an early forward.
			if ( lst == null || lst.size() == 0 ) {
				request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				dispatchToJsp(StringDecoder.decode(""));
				return ;
			}

			// Build the response text and display it
			StringBuffer builder = new StringBuffer();
			builder.append(StringDecoder.decode(""));
			builder.append(StringDecoder.decode(""));
			for (int i = 0; i < lst.size(); i++) {
				// Each name is placed between the same decoded prefix and suffix, in the order the
				// directory returned them.
				builder.append(StringDecoder.decode("")).append(lst.get(i)).append(StringDecoder.decode(""));
			}
			builder.append(StringDecoder.decode(""));

			request.setAttribute(StringDecoder.decode(""), builder.toString());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, StringDecoder.decode("") + e.getMessage());
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		}

		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Rejects paths containing '<' or '>' and paths that lack the decoded prefix, setting errorMsg
	 * and returning false. Its caller passes only non-null paths.
	 */
	private boolean validatePath(String path) {
		if (path.indexOf('<') >= 0 || path.indexOf('>') >= 0) {
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			return false;
		}
		if ( ! path.startsWith(StringDecoder.decode(""))) {
			request.setAttribute("errorMsg", StringDecoder.decode(""));
			return false;
		}
		return true;
	}

	/**
	 * Will be used to check if an SMTP Relay server is configured to use the very same instance of WEF Manager
	 */
	private boolean checkSmtpRelayLoop(int outboundSmtpPort) {
		// Setting this system property to the matching value skips the check entirely.
		String b = System.getProperty(StringDecoder.decode(""), "false");
		if ( b.equalsIgnoreCase(StringDecoder.decode("")) ) {
			// Check turned off by a system property
			return true;
		}

		// The stored port is compared with the port passed in; the default 0 is used when the key
		// is unset.
		int wefPort = AppConfig.getInstance().getIntValue("", 0);

		// If the server is configured to use the local machine as a "Smart" host AND if the port configured is the WEF Manager port
		// then we may have a problem.
		String smtpServer = AppConfig.getInstance().getStringValue("smtpServer", "");
		// A loop is reported only when both hold: e.g. smtpServer "localhost", stored port 25 and
		// argument 25 return false, while argument 26 returns true.
		if ( smtpServer.equalsIgnoreCase("localhost") || NetworkUtils.isLocalAddress(smtpServer)) {
			if ( wefPort == outboundSmtpPort ) {
				// Smart Host is the local machine and uses the same port
				LoggingFW.log(30000, this, StringDecoder.decode("") + smtpServer + StringDecoder.decode(""));
				return false;
			}

		}
		return true;
	}

	/**
	 * Removes or adds a public folder path and lists the configured ones
	 */
	private void managePublicFolders() {

		// The remove and add steps are independent, so one request can do both before the list is
		// shown.
		String remove = request.getParameter("");

		if ( remove != null && ConfigFileFilter.getInstance().isAcceptedFile(remove) ) {
			request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
			ConfigFileFilter.getInstance().save();
		}

		String add = request.getParameter(StringDecoder.decode(""));

		if ( add != null ) {
			String pathToAdd = request.getParameter(StringDecoder.decode(""));
			// The add flag without a path only sets errorMsg; nothing is changed.
			if ( pathToAdd == null ) {
				request.setAttribute("errorMsg", StringDecoder.decode(""));
			} else {
				if (validatePath(pathToAdd)) {
					// The path is added and the filter saved only after validatePath accepts it; a
					// rejected path leaves the errorMsg set by validatePath.
					ConfigFileFilter.getInstance().addPath(pathToAdd, true);
					ConfigFileFilter.getInstance().save();
					request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
				}
			}
		}

		// The list is read after any changes above, so it shows their result.
		request.setAttribute(StringDecoder.decode(""), ConfigFileFilter.getInstance().getPaths());
		dispatchToJsp(StringDecoder.decode(""));
	}

	/**
	 * Deletes one entry of the QuickShare folder named by the id parameter, then redraws the
	 * QuickShare page, also when no id is given.
	 */
	private void deleteQuickShare() {
		String id = request.getParameter(StringDecoder.decode(""));
		if ( id != null ) {
			File root = new File(AppPaths.getInstance().getFolderPath(3));
			// id "x" gives root/x, whose parent is root, so it is deleted; id "a/b" gives
			// root/a/b, whose parent is root/a, so nothing is deleted.
			File dir = new File(root, id);
			// Only entries directly inside the QuickShare folder may be deleted
			if ( root.equals(dir.getParentFile()) && !id.equals(".") && !id.equals("..") ) {
				FileUtils.deleteFile(dir);
			}
		}
		showQuickShareSettings();
	}

}
