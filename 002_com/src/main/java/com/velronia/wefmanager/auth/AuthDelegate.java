package com.velronia.wefmanager.auth;

import com.velronia.auth.DownstreamPasswordManager;
import com.velronia.ldap.DirectoryService2;
import com.velronia.ldap.DirectoryType;
import com.velronia.ldap.LdapCommunication;
import com.velronia.ldap.LdapDirectoryFactory;
import com.velronia.ldap.LdapUser;
import com.velronia.sradef.api.ValueChecker;
import com.velronia.sradef.settings.RequestHandler;
import com.velronia.sradef.settings.ResponseSink;
import com.velronia.sradef.settings.ServerConfig;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.task.RequestKeyResolver;
import com.velronia.util.BitMath;
import com.velronia.util.ClientAddressResolver;
import com.velronia.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.files.FileEntry;
import com.velronia.wefmanager.files.LicenseCatalog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.coyote.Constants;

import unnamed.StringDecoder;

/**
 * <B>AuthDelegate</B> implements two interfaces. <B>checkValue(...)</B>
 * validates a login (OAuth session user or Active Directory/LDAP).
 * <B>handle</B> sends a report for header requests.
 * @see com.velronia.sradef.settings.RequestHandler
 * @see com.velronia.sradef.api.ValueChecker
 */
public class AuthDelegate implements ValueChecker, RequestHandler {
	public final static String UNKNOWN_USER = "Unknown";
	public final static String EMPTY_STRING = "";
	private final static String DELEGATE_NAME = "SynaManSecurityDelegate";
	private final static String ALLOWED_USERS_FILE = "AllowedADUsers.txt";

	/**
	 * Stores the user's password for mapped drives, or deletes the
	 * store when the flags 32 or 64 are set.
	 */
	private void mountMappedDrives(String user, String pwd) {
		if(!SettingsRegistry.getInstance().getBoolean("allowMappedDrives")) {
		 return;
		}
		
		if(BitMath.containsLong(SettingsRegistry.getInstance().getLongWithDefault("flags", 0L), 32L)
		  || BitMath.containsLong(SettingsRegistry.getInstance().getLongWithDefault("flags", 0L), 64L)) {
		 DownstreamPasswordManager.getInstance().deleteStore();
		} else {
		 DownstreamPasswordManager.getInstance().register();
		 DownstreamPasswordManager.getInstance().setPassword(user, pwd);
		}
	}

	/**
	 * re-decode the password bytes as UTF-8
	 * 
	 * @param pwd
	 *            password
	 * @return converted password
	 */
	protected String convertPassword(String pwd) {

		String p = pwd; // default is return pass if conversion fails
		try {
			String s = new String(pwd.getBytes(Constants.DEFAULT_BODY_CHARSET), "UTF-8");
			p = s;
		} catch (UnsupportedEncodingException ex) {
			// keep the original password
		}
		return p;
	}

	/**
	 * Return "" as domain
	 */
	@Override
	public String lookupValue(String clientAddress) {
		return EMPTY_STRING;
	}

	/**
	 * @return "Unknown" as the user
	 */
	@Override
	public String normalizeValue(String clientAddress) {
		return UNKNOWN_USER;
	}

	private boolean autoRegisterUser(String userNameDomain, String userName, String mail) {
		// if user is not registered yet, add it unless the license limit is reached
		if (LicenseCatalog.getInstance().getEntry(userNameDomain) == null) {
			
			if (LicenseCatalog.getInstance().isFull()) {
		      LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(userNameDomain).toString());		       
		      return false;
			} else {				
				LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(mail).toString());
				String home = LicenseCatalog.getInstance().resolveHomeFolder(userNameDomain, true);
				String recycleBin = StringDecoder.decode("");

				// use the configured value when present
				if (SettingsRegistry.getInstance().containsKey("")) {
					recycleBin = SettingsRegistry.getInstance().getString("");
				}

				boolean effEncrypt = System.getProperty("home.folder.encrypted.by.default", "false").equals(StringDecoder.decode(""));
				boolean effRecycle = System.getProperty("recycling.bin.enabled.for.new.users.and.folders", StringDecoder.decode("")).equals(StringDecoder.decode(""));

				LicenseCatalog.getInstance().addUser(userName, userNameDomain, userNameDomain, EMPTY_STRING, EMPTY_STRING, mail, 0, home, recycleBin, effEncrypt, effRecycle);
				LicenseCatalog.getInstance().save();
			}
		}
		return true;
	}

	private boolean checkAdAccess(final String userName, final String pwd, final ConnectionRecord aConn) {

		// AD login requires license level 3 or higher
		if(LicenseLimits.getInstance().getLevel() < 3) {
			return false;
		}
		
		if (!SettingsRegistry.getInstance().getBoolean("adEnabled")) {
			return false;
		}

		LoggingFW.log(10000, DELEGATE_NAME, new StringBuilder(StringDecoder.decode("")).append(aConn.toString()).toString());

		// check whether user is allowed to use the software
		File file;
		if ((file = new File(ServerConfig.getInstance().getHomeDirectoryPath(), AuthDelegate.ALLOWED_USERS_FILE)).exists()) {
			HashSet<String> adds = new HashSet<String>();
			if (FileUtils.readLines(adds, file, true)) {
				if(!adds.contains(userName.toLowerCase())) {
					LoggingFW.log(20000, this, new StringBuilder(StringDecoder.decode("")).append(userName).append(StringDecoder.decode("")).append(ALLOWED_USERS_FILE).append(StringDecoder.decode("")).toString());
					return false;
				}
			}
		}

		DirectoryService2 ds;
		if (aConn.path == null || aConn.path.isEmpty() || aConn.path.equalsIgnoreCase(StringDecoder.decode(""))) {
			ds = LdapDirectoryFactory.getInstance().getProvider(DirectoryType.AD);
		} else {
			ds = (LdapCommunication)LdapDirectoryFactory.getInstance().getProvider(DirectoryType.LDAP);
			((LdapCommunication) ds).configure(aConn.userName, aConn.label, aConn.hostName);
		}

		LdapUser lu = ds.findEntry(userName, pwd, aConn.status, aConn.id, aConn.domain);
		if (lu == null) {
			return false;
		}
		
		if (aConn.port != null && !aConn.port.isEmpty()) {
			
			// does user have an allowed group?
			boolean found = false;
			if (lu.getNotes().size() > 0) {
				String penNames[] = aConn.port.split(StringDecoder.decode(""));
				for (String penName : penNames) {
					Iterator<String>  iterator = lu.getNotes().iterator();
					while(iterator.hasNext()) {
						String userPgn = iterator.next();
						if (penName.trim().equalsIgnoreCase(userPgn)) {
							found = true;
						}
					}
				}
			}
			if (!found) {
				LoggingFW.log(20000, this,
						new StringBuilder(StringDecoder.decode("")).append(userName).append(StringDecoder.decode("")).append(aConn.port)
								.append(StringDecoder.decode("")).toString());
				return false;
			}
		}

		// add to internal list
		String em = lu.getPrimaryMail();
		return autoRegisterUser(userName, lu.getDisplayName(), em);
	}

	/**
	 * @param clientAddress
	 *            login id
	 * @param swapWord
	 *            password
	 * @return 1 or the user's level for success; -1 on failure
	 */
	@Override
	public int checkValue(String clientAddress, String swapWord, String domain, HttpServletRequest hr) {

		if(hr.getSession().getAttribute("sv_OAuthUser") != null) {
			RequestKeyResolver o2User = (RequestKeyResolver)hr.getSession().getAttribute("sv_OAuthUser");
			if(autoRegisterUser(o2User.getHeaderName(), o2User.getPrefix(), o2User.resolveDefault())) {
				
				
				// success
				FileEntry e = LicenseCatalog.getInstance().getEntry(o2User.getHeaderName());
				if(e != null) {
					// a level of 1 or lower is reported as 1
					return e.getCount()<=1?1:e.getCount();
				} else {
					LoggingFW.log(40000, this, StringDecoder.decode(""));
				}
				
								
				return 1;
				
			}
			// if license limit reached, auth is rejected.
			return -1; 
		}

		// All default. Read from settings
		ConnectionRecord aConn = new ConnectionRecord();
		aConn.id = SettingsRegistry.getInstance().getString("adHost");
		aConn.status = SettingsRegistry.getInstance().getString("adDomain");
		aConn.domain = SettingsRegistry.getInstance().getString("");
		aConn.port = SettingsRegistry.getInstance().getString("adMemberOf");

		aConn.path = SettingsRegistry.getInstance().getString("ldapType");
		aConn.label = SettingsRegistry.getInstance().getString("ldapUserRDNAttr");
		aConn.hostName = SettingsRegistry.getInstance().getString("ldapUOFilter");
		aConn.userName = SettingsRegistry.getInstance().getString("ldapUserNameAttr");

		// if the browser sent no charset encoding and the system property asks for it,
		// convert the password to UTF-8
		if (hr.getCharacterEncoding() == null && System.getProperty("convert.pwd.to.utf8.for.ldap", StringDecoder.decode("")).equals(StringDecoder.decode(""))) {
			swapWord = convertPassword(swapWord);
		}

		if (checkAdAccess(clientAddress, swapWord, aConn)) {
			mountMappedDrives(clientAddress, swapWord);
			return 1;
		}
		
		
		if(AdditionalAdConfig.configExists()) {
			List<ConnectionRecord> connections = new AdditionalAdConfig().loadEntries();
			for(ConnectionRecord conn: connections) {
				if (checkAdAccess(clientAddress, swapWord, conn)) {
					mountMappedDrives(clientAddress, swapWord);
					return 1;
				}				
			}
		}

		return -1;
	}

	@Override
	public void handle(HttpServletRequest req, ResponseSink source, String path) {

		try { /** Send a report out **/

			// report only for header requests
			if (source == ResponseSink.HEADER && req != null) {
				AlertManager.getInstance().sendReportTo(ClientAddressResolver.getClientAddress(req), path);
			}
		} catch (Throwable th) {
			LoggingFW.log(40000, this, new StringBuilder(StringDecoder.decode("")).append(th.getMessage()).toString());
		}
	}
}
