package com.velronia.wefmanager.util;

import com.velronia.commons.callback.RequestKeyResolver;
import com.velronia.commons.ldap.LdapClient;
import com.velronia.commons.ldap.LdapFactory;
import com.velronia.commons.ldap.LdapGroup2;
import com.velronia.commons.ldap.LdapService;
import com.velronia.commons.security.DownstreamPasswordManager;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.FileUtil;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.RequestValidator;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityEventListener;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.users.UserHolder;
import com.velronia.wefmanager.users.UserManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.coyote.Constants;

import unnamed.StringDecoder;

public class AdSecurityDelegate implements RequestValidator, SecurityEventListener {
	public static final String UNKNOWN_VALUE = "Unknown";
	private static final String ALLOWED_USERS_FILE = "AllowedADUsers.txt";
	public static final String EMPTY_VALUE = "";

	@Override
	public String buildKey(String key) {
		return "";
	}
	
	@Override
	public void registerEvent(HttpServletRequest request, SecurityEvent event, String optionalMessage) {
		try {
			if (event == SecurityEvent.passwordChanged && request != null) {
        		AlertNotifier.getInstance().sendNotice(ClientAddressResolver.getClientAddress(request), optionalMessage);
			}
		} catch (Throwable th) {
			LoggingFW.log(40000, (Object) this, StringDecoder.decode("") + th.getMessage());
		}
	}
	
	@Override
	public String lookupMessage(String key) {
		return UNKNOWN_VALUE;
	}
	
	private static final String LOG_SOURCE_NAME = "SynaManSecurityDelegate";
	
	protected String toUtf8(String str) {
		try {
			return new String(str.getBytes(Constants.DEFAULT_BODY_CHARSET), "UTF-8");
		} catch (UnsupportedEncodingException e) { 
			return str;
		}
	}
	
	private void applyMappedDriveAccess(String userId, String pwd) {
		if (!AppConfig.getInstance().getBooleanValue("allowMappedDrives")) {
			return;
		}
		
		// Either of these flags disables the stored credentials for mapped drives
		if (BitUtils.hasBits(AppConfig.getInstance().getLongValue("flags",  0L), 32L)
		 || BitUtils.hasBits(AppConfig.getInstance().getLongValue("flags",  0L), 64L)) {

			DownstreamPasswordManager.getInstance().deleteConfigFile();
			return;
		}
		
		DownstreamPasswordManager.getInstance().register();
		DownstreamPasswordManager.getInstance().setPassword(userId, pwd);
	}
	
	/**
	 * Returns the user's level, or -1 if the user could not be validated.
	 */
	@Override
	public int validateFields(String userId, String pwd, String domainName, HttpServletRequest req) {
		if (req.getSession().getAttribute("sv_OAuthUser") != null) {
			RequestKeyResolver oAuthToken = (RequestKeyResolver) req.getSession().getAttribute("sv_OAuthUser");
			if (ensureUserExists(oAuthToken.getKeyPrefix(), oAuthToken.getKeyValue(), oAuthToken.getKeyName())) {
				// OAuth has already validated the user. We obtain the level from the user's record.
				UserHolder oAuthUser = UserManager.getInstance().fetchUserByLogin(oAuthToken.getKeyPrefix());
				if (oAuthUser != null) {
					return oAuthUser.getLevel() <= 1  ? 1 : oAuthUser.getLevel();
				} else {
					// never
					LoggingFW.log(40000, (Object) this, StringDecoder.decode(""));
					return 1;
				}
			} else {
				return -1;
			}
		}
		
		// First try the directory defined in the configuration,
		// then each of the additional directories
		DomainEntry adDetails = new DomainEntry();
		adDetails.hostName = AppConfig.getInstance().getStringValue("adHost");
		adDetails.domain = AppConfig.getInstance().getStringValue("adDomain");
		adDetails.userName = AppConfig.getInstance().getStringValue("");
		adDetails.password = AppConfig.getInstance().getStringValue("adMemberOf");

		adDetails.description = AppConfig.getInstance().getStringValue("ldapType");
		adDetails.protocol = AppConfig.getInstance().getStringValue("ldapUserRDNAttr");
		adDetails.port = AppConfig.getInstance().getStringValue("ldapUOFilter");
		adDetails.label = AppConfig.getInstance().getStringValue("ldapUserNameAttr");

		if (req.getCharacterEncoding() == null && System.getProperty("convert.pwd.to.utf8.for.ldap" ,StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			pwd = toUtf8(pwd);
		}
		if (authenticateViaLdap(userId, pwd, adDetails)) {
			applyMappedDriveAccess(userId, pwd); 
			return 1;
		}
		
		if (AdDirectoryList.isAvailable()) {
			AdDirectoryList directories = new AdDirectoryList();
			for (DomainEntry next : directories.listEntries()) {
				if (authenticateViaLdap(userId, pwd, next)) {
					applyMappedDriveAccess(userId, pwd); 
					return 1;
				}
			}
		}
		
		return -1;
	}
	
	/**
	 * Authenticates the user against the given directory. If successful, makes sure that the
	 * user's record exists in our database and creates it when it does not exist.
	 * 
	 * Returns false if the authentication fails, the user is not allowed, or the maximum
	 * number of users has been reached.
	 * 
	 * @param userName
	 * @param pwd
	 * @param details
	 * @return
	 */
	private boolean authenticateViaLdap(String userName, String pwd, DomainEntry details) {
		if (LicBean.getInstance().getLicType() < 3) {
			return false;
		}
		
		if (!AppConfig.getInstance().getBooleanValue("adEnabled")) {
			return false;
		}
		
		LoggingFW.log(10000, LOG_SOURCE_NAME, StringDecoder.decode("") + details.toString());
		
		// Support for restricted list of allowed users
		File listOfAllowedAdUsers = new File(StaticConfig.getInstance().getConfigFolder(), ALLOWED_USERS_FILE);
		if (listOfAllowedAdUsers.exists()) {
			// Only the users listed in this file can access the application
			Set<String> allowedAdUsers = new HashSet<String>();
			boolean hasLoaded = FileUtil.readLinesInto(allowedAdUsers, listOfAllowedAdUsers, true);
			
			if (hasLoaded) {
				String userNameLc = userName.toLowerCase();
				if (!allowedAdUsers.contains(userNameLc)) {
					// Not allowed. Stop.
					LoggingFW.log(20000, (Object) this, StringDecoder.decode("") + userName + StringDecoder.decode("") + ALLOWED_USERS_FILE + StringDecoder.decode(""));
					return false;
				}
			}
		}
		
		LdapService ldap = null;
		if (details.description == null || details.description.isEmpty() || details.description.equalsIgnoreCase(StringDecoder.decode(""))) {
			ldap = LdapFactory.getInstance().create(LdapFactory.LdapType.ltExchange);	
		} else {
			ldap = LdapFactory.getInstance().create(LdapFactory.LdapType.ltGeneric);
			((LdapClient) ldap).configure(details.label, details.protocol, details.port);
		}
		
		LdapGroup2 user = ldap.findUser(userName, pwd, details.domain, details.hostName, details.userName);
		if (user == null) {
			return false;
		}
		
		// If the group membership is defined, check for that
		if (details.password != null && !details.password.isEmpty()) {
			// The user must belong to one of the configured groups
			boolean isLegitimate = false;
			if (user.getMembers().size() > 0) {
				for (String nextToken : details.password.split(StringDecoder.decode(""))) {
					for (String nextMember : user.getMembers()) {
						if (nextToken.trim().equalsIgnoreCase(nextMember)) {
							isLegitimate = true;
						}
					}
				}
			}
						
			if (!isLegitimate) {
				LoggingFW.log(20000, (Object) this, StringDecoder.decode("") + userName+ StringDecoder.decode("") + details.password + StringDecoder.decode(""));
				return false;
			}
		}
		
		String email = user.getEmail();
		return ensureUserExists(userName, user.getDescription(), email);
	}
	
	/**
	 * Ensures that the given user exists in the database. If it does not exist, the method creates
	 * a new record using the given information about the user.
	 *  
	 * Returns false if adding a user would exceed the maximum number of users allowed.
	 * 
	 * @param userName
	 * @param completeName
	 * @param email
	 * @return
	 */
	private boolean ensureUserExists(String userName, String completeName, String email) {
		// Checks if a user with the given user name exists. If it does not exist, create one
		UserHolder uh = UserManager.getInstance().fetchUserByLogin(userName);
		if (uh == null) {
			if (UserManager.getInstance().isMaxUsersReached()) {
				LoggingFW.log(40000, (Object) this, StringDecoder.decode("") + userName);
				return false;			
			}
	
			LoggingFW.log(20000, (Object) this, StringDecoder.decode("") + email);
			
			// This is how AD users get auto created in the system
	    	String autoHomeFolder = UserManager.getInstance().calculateHomeDirectoryPath(userName, true);
	    	
	    	String os = StringDecoder.decode("");
	    	if (AppConfig.getInstance().isConfigured("")) {
	    		os = AppConfig.getInstance().getStringValue("");
	    	}
	    				    		
	    	// Encryption of the new home folder is controlled by the system property
	    	// home.folder.encrypted.by.default, which defaults to false.
	    	boolean isHomeFolderEncrypted = System.getProperty("home.folder.encrypted.by.default", "false").equals(StringDecoder.decode("")) ? true : false;
	    	
			boolean recyclingBinEnabled = System.getProperty("recycling.bin.enabled.for.new.users.and.folders", StringDecoder.decode("")).equals(StringDecoder.decode("")) ? true : false;
			
	    	UserManager.getInstance().addOrModifyUser(completeName, userName, userName, "", "", email, 0, autoHomeFolder, os, isHomeFolderEncrypted, recyclingBinEnabled);
			UserManager.getInstance().save();
		}
		return true;
	}
}
