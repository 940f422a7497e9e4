/*
 * Authenticates a login either from an OAuth user already held in the HTTP session or by binding
 * against one or more AD/LDAP directories, and creates a local user record the first time a login
 * succeeds. checkExpectedValue is the entry point. It sends the session path straight to
 * provisionUser. Otherwise it builds a directory entry from AppConfig, tries it with
 * authenticateAgainstAd, then tries each entry of AdditionalAdConfig in order and stops at the
 * first success. A successful directory login also hands the password to grantMappedDriveAccess,
 * and registerEvent mails a notice when a password changes.
 */
package com.velronia.wefmanager.util;

import com.velronia.commons.callback.RequestKeyResolver;
import com.velronia.commons.ldap.GenericLdapConnection;
import com.velronia.commons.ldap.LdapConnectionFactory;
import com.velronia.commons.ldap.LdapDirectory;
import com.velronia.commons.ldap.LdapRecord;
import com.velronia.commons.security.DownstreamPasswordManager;
import com.velronia.commons.util.Bits;
import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.IoUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityEventListener;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.installer.FailureReasonSource;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class AuthenticationDelegate implements FailureReasonSource, SecurityEventListener {

	/**
	 * Returned by getFailureReason whatever reason is passed in.
	 */
	public static final String UNKNOWN_VALUE = "Unknown";

	private static final String LOG_SOURCE = "SynaManSecurityDelegate";
	/**
	 * Looked up in the config folder. When present, it lists the only logins allowed to
	 * authenticate against any directory.
	 */
	private static final String ALLOWED_USERS_FILE = "AllowedADUsers.txt";
	public static final String EMPTY = "";

	/**
	 * Re-reads the password bytes of the default body charset as UTF-8. Returns
	 * the input unchanged if the charset is not supported.
	 * 
	 * @param password
	 * @return the converted password
	 */
	protected String toUtf8(String password) {
		try {
			// Encoding the string back with the charset the container used for the body restores
			// the request bytes, which are then decoded as UTF-8.
			return new String(password.getBytes(org.apache.coyote.Constants.DEFAULT_BODY_CHARSET), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return password;
		}
	}

	/**
	 * Does nothing unless allowMappedDrives is set. If either flag bit 0x20 or 0x40 is set, the
	 * stored downstream password file is deleted. Otherwise the password is stored under the
	 * login.
	 */
	private void grantMappedDriveAccess(String login, String password) {
		if (!AppConfig.getInstance().getBooleanValue("allowMappedDrives"))
			return;
		// A missing flags value defaults to 0, so neither bit is set and the password is stored.
		if (Bits.containsBits(AppConfig.getInstance().getLongValue("flags", 0), 0x0000000000000020L)
				|| Bits.containsBits(AppConfig.getInstance().getLongValue("flags", 0), 0x0000000000000040L)) {
			DownstreamPasswordManager.getInstance().deleteConfigFile();
		} else {
			DownstreamPasswordManager.getInstance().register();
			DownstreamPasswordManager.getInstance().setPassword(login, password);
		}
	}

	/**
	 * Always returns "Unknown".
	 * 
	 * @param failureReason
	 * @return
	 */
	@Override
	public String getFailureReason(String failureReason) {
		return UNKNOWN_VALUE;
	}

	/**
	 * Authenticates the user, either from the OAuth user stored in the session or
	 * against the configured AD/LDAP directories.
	 * 
	 * @param login
	 * @param password
	 * @param expectedValue
	 * @param request
	 * @return the user level, or -1 if the user could not be authenticated
	 */
	@Override
	public int checkExpectedValue(String login, String password, String expectedValue, HttpServletRequest request) {

		// When the session holds a RequestKeyResolver under sv_OAuthUser, login and password are
		// ignored and the user comes from that object.
		if (request.getSession().getAttribute("sv_OAuthUser") != null) {
			RequestKeyResolver r = (RequestKeyResolver) request.getSession().getAttribute("sv_OAuthUser");

			// The header value serves as login, the default key as display name and the prefix as
			// e-mail, in the order provisionUser takes them.
			if (provisionUser(r.getHeaderValue(), r.getDefaultKey(), r.getPrefix())) {
				UserHolder ui = UserManager.getInstance().fetchUserByLogin(r.getHeaderValue());
				if (ui != null)
					// Levels up to 1 are returned as 1
					return (ui.getLevel() > 1) ? ui.getLevel() : 1;
				// The user was provisioned but cannot be fetched. This is logged at level 40000
				// and the login still gets level 1.
				LoggingFW.log(40000, this,
						StringDecoder.decode(""));
				return 1;
			}
			// Provisioning failed, for example because the user limit was reached, so the login is
			// rejected.
			return -1;
		}

		// The primary directory is described with the same entry type that AdditionalAdConfig
		// returns, so one method handles both.
		AdditionalAdEntry entry = new AdditionalAdEntry();
		entry.adHost = AppConfig.getInstance().getStringValue("adHost");
		entry.adDomain = AppConfig.getInstance().getStringValue("adDomain");
		entry.baseDn = AppConfig.getInstance().getStringValue("");
		entry.memberOf = AppConfig.getInstance().getStringValue("adMemberOf");

		// LDAP directory settings
		entry.ldapType = AppConfig.getInstance().getStringValue("ldapType");
		entry.rdnAttr = AppConfig.getInstance().getStringValue("ldapUserRDNAttr");
		entry.uoFilter = AppConfig.getInstance().getStringValue("ldapUOFilter");
		entry.unAttr = AppConfig.getInstance().getStringValue("ldapUserNameAttr");

		// Without a request encoding the password may be converted to UTF-8 (see toUtf8)
		if (request.getCharacterEncoding() == null
				&& System.getProperty("convert.pwd.to.utf8.for.ldap", StringDecoder.decode("")).equals(StringDecoder.decode("")))
			password = toUtf8(password);

		// Directory logins always get level 1, unlike the session path, which returns the stored
		// level of the user.
		if (authenticateAgainstAd(login, password, entry)) {
			grantMappedDriveAccess(login, password);
			return 1;
		}

		// Extra directories are tried only after the primary one fails. An empty list ends in -1.
		if (AdditionalAdConfig.configExists()) {
			AdditionalAdConfig aac = new AdditionalAdConfig();
			List<AdditionalAdEntry> l = aac.loadEntries();
			for (AdditionalAdEntry aae : l) {
				if (authenticateAgainstAd(login, password, aae)) {
					grantMappedDriveAccess(login, password);
					return 1;
				}
			}
			return -1;
		}

		return -1;
	}

	/**
	 * Authenticates the user against the given directory entry and provisions the
	 * account on success.
	 * 
	 * @param login
	 * @param password
	 * @param aae
	 * @return
	 */
	private boolean authenticateAgainstAd(String login, String password, AdditionalAdEntry aae) {

		// These two checks are global, so a license type below 3 or adEnabled switched off rejects
		// every directory, including the additional ones.
		if (LicBean.getInstance().getLicType() < 3)
			return false;

		if (!AppConfig.getInstance().getBooleanValue("adEnabled"))
			return false;

		LoggingFW.log(10000, LOG_SOURCE,
				StringDecoder.decode("") + aae.toString());

		// The filter applies only if the file exists and loadLines reports success. The login is
		// lowercased before lookup.
		File f = new File(StaticConfig.getInstance().getConfigFolder(), ALLOWED_USERS_FILE);
		if (f.exists()) {
			HashSet<String> al = new HashSet<String>();
			if (IoUtil.loadLines(al, f, true)) {
				if (!al.contains(login.toLowerCase())) {
					LoggingFW.log(20000, this,
							StringDecoder.decode("") + login + StringDecoder.decode("")
									+ ALLOWED_USERS_FILE + StringDecoder.decode(""));
					return false;
				}
			}
		}

		LdapDirectory ad;
		GenericLdapConnection ldap;
		// A non-empty ldapType other than one fixed value selects a generic LDAP connection that
		// uses the entry's attribute names. Anything else uses the Exchange connection type.
		if (aae.ldapType != null && !aae.ldapType.isEmpty() && !aae.ldapType.equalsIgnoreCase(StringDecoder.decode(""))) {
			ldap = (GenericLdapConnection) LdapConnectionFactory.getInstance()
					.getConnection(LdapConnectionFactory.LdapType.ltGeneric);
			ldap.setAttributeNames(aae.unAttr, aae.rdnAttr, aae.uoFilter);
			ad = ldap;
		} else {
			ad = LdapConnectionFactory.getInstance().getConnection(LdapConnectionFactory.LdapType.ltExchange);
		}

		// A null record means the directory did not accept the credentials, so nothing is
		// provisioned.
		LdapRecord bean = ad.authenticate(login, password, aae.adDomain, aae.adHost, aae.baseDn);

		if (bean == null)
			return false;

		// /////////////////////////////////////////
		// Handle the case of verifying user's group
		// /////////////////////////////////////////
		if (aae.memberOf != null && !aae.memberOf.isEmpty()) {
			// Each configured group name is trimmed and compared case-insensitively with every
			// group of the user, and one match is enough. For example, if the list holds Staff and
			// Admins and the user is in admins, the check passes. A user with no groups always
			// fails.
			boolean authorized = false;
			if (bean.getGroups().size() > 0) {
				// Perform this check if user has been found.
				String memberOf[] = aae.memberOf.split(StringDecoder.decode(""));
				for (String m : memberOf) {
					for (String g : bean.getGroups())
						if (m.trim().equalsIgnoreCase(g))
							authorized = true;
				}
			}

			if (authorized == false) {
				LoggingFW.log(20000, this,
						StringDecoder.decode("") + login + StringDecoder.decode("")
								+ aae.memberOf + StringDecoder.decode(""));
				return false;
			}
		}

		// The record's value becomes the e-mail and its label the display name. These are used
		// only when the user is new.
		String email = bean.getValue();
		return provisionUser(login, bean.getLabel(), email);
	}

	@Override
	public String getVarName(String contextPath) {
		// Returns an empty string for any context path.
		return "";
	}

	/**
	 * Provisions the user if not already in the database. Existing users are not
	 * updated.
	 */
	private boolean provisionUser(String login, String name, String email) {
		// User already in db
		if (UserManager.getInstance().fetchUserByLogin(login) != null)
			return true;

		// Only new users hit this limit. Logins already in the database returned true above.
		if (UserManager.getInstance().isMaxUsersReached()) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + login);
			return false;
		}

		// New users are created with level 0
		LoggingFW.log(20000, this,
				StringDecoder.decode("") + email);

		// The home directory path is derived from the login.
		String homeFolderPath = UserManager.getInstance().calculateHomeDirectoryPath(login, true);

		String timeZone = StringDecoder.decode("");
		// The time zone keeps its default unless the config key has been set.
		if (AppConfig.getInstance().isConfigured(EMPTY))
			timeZone = AppConfig.getInstance().getStringValue(EMPTY);

		boolean encryptHomeFolder = System.getProperty("home.folder.encrypted.by.default", "false")
				.equals(StringDecoder.decode(""));

		boolean createRecyclingBin = System
				.getProperty("recycling.bin.enabled.for.new.users.and.folders", StringDecoder.decode(""))
				.equals(StringDecoder.decode(""));

		// The login is passed twice and both empty-string fields are left blank.
		UserManager.getInstance().addOrModifyUser(name, login, login, EMPTY, EMPTY, email, 0,
				homeFolderPath, timeZone, encryptHomeFolder, createRecyclingBin, 0);

		// The user store is saved right after each creation.
		UserManager.getInstance().save();
		return true;
	}

	@Override
	public void registerEvent(HttpServletRequest request, SecurityEvent securityEvent, String userName) {
		// Only a passwordChanged event with a request present sends mail, using the client address
		// and user name. Any Throwable is logged at level 40000 and not rethrown.
		try {
			if (securityEvent == SecurityEvent.passwordChanged && request != null)
				MailNotifier.getInstance().sendMessage(ClientIpResolver.getClientAddress(request), userName);
		} catch (Throwable t) {
			LoggingFW.log(40000, this,
					StringDecoder.decode("") + t.getMessage());
		}
	}
}
