package com.velronia.syncrify.util;

import com.velronia.commons.util.NetAddresses;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.interfaces.ValidationHelper;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.config.SecurityManager;
import com.velronia.syncrify.users.DefaultUserGroupHolder;
import com.velronia.syncrify.users.DefaultUserHolder;
import com.velronia.syncrify.users.UserManagerFactory;
import unnamed.StringDecoder;

import javax.servlet.http.HttpServletRequest;

public class UserAuthenticator  implements ValidationHelper {
	public static final int ACCESS_GROUP = 8;
	public static final int ACCESS_RESERVED = 4;
	public static final int ACCESS_NONE = 0;
	public static final int ACCESS_ADMIN = 2;
	public static final int ACCESS_BACKUP = 1;

	@Override
	public int checkValue(String user, String pass, String ip, HttpServletRequest req) {
		if ( AppConfig.getInstance().getBooleanValue(StringDecoder.decode("")) && !NetAddresses.isLocalHost(ip) ) { 
			return -1;
		} 
		// We reach here if the setting is off or the client is local
		{
			// At first, let's check if the method is part of a group
			DefaultUserGroupHolder udgh = UserManagerFactory.getInstance().createUserGroupManager().fetchUserGroup(user, pass);
			if ( udgh != null ) {
				// We need to set this group in the session so that it can be used subsequently
				req.getSession().setAttribute("", udgh);
				return ACCESS_GROUP;
			}
		}		
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(user,pass);

		if ( userHolder == null ) {
			return -1;
		}
		/* 
		* Check if the user has been disabled  
		*/
		if ( !userHolder.isActive() ) {
			LoggingFW.log(30000, this, StringDecoder.decode("") + userHolder.getLogin() + StringDecoder.decode(""));
			return -1;
		}

		/* 
		* Check to see if there are any limitations on IP addresses 
		*/
		String allAllowables = userHolder.getAllowedIPAddresses();
		if ( allAllowables != null && allAllowables.trim().length() > 0 ) {
			boolean isAllowed = SecurityManager.searchForAllowedIP(allAllowables, ip);
			if ( !isAllowed ) {
				return -1;
			}
		}
		return ACCESS_BACKUP;
	}

	@Override
	public String encode(String user) {
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(user, null);
		if ( userHolder == null ) {
			return "";
		}
		String allowedIp = userHolder.getAllowedIPAddresses();
		return allowedIp;
	}

	@Override
	public String decode(String user) {
		DefaultUserHolder userHolder = UserManagerFactory.getInstance().createUserManager().fetchUserHolder(user, null);
		if ( userHolder == null ) {
			return null;
		}
		String pass = userHolder.getPassword();
		return pass;
	}

}
