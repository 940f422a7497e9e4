package com.velronia.syncrify.util;

import com.velronia.commons.util.NetworkUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.api.ValueResolver;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.syncrify.users.DefaultUserGroupHolder;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import unnamed.StringDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves the stored password, the allowed IP addresses and the access rights of users.
 */
public class UserAuthenticator implements ValueResolver {

	/**
	 * Access codes. A denied request resolves to -1.
	 */
	static public final int ACCESS_DENIED		= 0;
	static public final int ACCESS_USER			= 1;
	static public final int ACCESS_GROUP		= 2;
	static public final int ACCESS_IP_CHECKED	= 4;
	static public final int ACCESS_SESSION		= 8;


	/**
	 * @see com.velronia.sradef.api.ValueResolver#toStorageText(java.lang.String)
	 * Returns the stored password of the user, or null if the user does not exist
	 * @param login The username from which password is to be retrieved
	 */
	@Override
	public String toStorageText(String login) {
		final DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null);
		if (null == uh) {
			return null;
		}		
		return uh.getPassword();
	}


	/**
	 * @see com.velronia.sradef.api.ValueResolver#toDisplayText(java.lang.String)
	 * 
	 * Returns the allowed IP addresses of the user, or an empty string if the user does not exist.
	 */
	@Override
	public String toDisplayText(String login) {
		final DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(login, null);
		
		if (null == uh) {
			return "";
		}		

		return uh.getAllowedIPAddresses();
	}




	/**
	 * Check On: 
	 * 1. User exists in repository, and is active
	 * 2. IP address is validated, if the list exists
	 */
	@Override
	public int resolveCount (String server, String username, String remoteIpAddr, HttpServletRequest request) {

		if (AppConfig.getInstance().getBooleanValue(StringDecoder.decode(""))) {
			if (!NetworkUtils.isLocalAddress8(remoteIpAddr)) {
				return -1;
			}
		}


		DefaultUserGroupHolder ugh = UserManagerFactory.getInstance().createUserGroupManager().fetchUserGroup(server, username);
		if (null != ugh) {
			request.getSession().setAttribute("", ugh);
			return ACCESS_SESSION;
		}

		DefaultUserHolder uh = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(server, username);

		/* Make sure the user does exist and is active */
		if (null == uh) {
			return -1;
		}

		// If the user exists and is in-active.. return no access
		if ( !uh.isActive()) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + uh.getLogin() + StringDecoder.decode(""));
			return -1;
		}

		/* If the IP Addresses for the user has not been set, then allow the connection */
		String ipAddresses = uh.getAllowedIPAddresses();

		if (null == ipAddresses || ipAddresses.trim().length() <= 0) {
			return ACCESS_USER;
		}

		if (SecurityManager.searchForAllowedIP(ipAddresses, remoteIpAddr)) {
			return ACCESS_USER;
		}

		return -1;
	}

}
