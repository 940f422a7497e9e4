package com.velronia.sradef.security;

import com.velronia.sradef.api.ValueResolver;
import com.velronia.syntail.bean.UserHolder;
import com.velronia.syntail.support.UserConfigStore;

import javax.servlet.http.HttpServletRequest;

/**
 * The security manager's delegate for the users of the log-tail application (config/UserMappings.xml): a user
 * found there with the password given logs in at level 1, the tail viewer.
 */
public class SecurityDelegate implements ValueResolver {

	public static final int LEVEL_TAIL_VIEWER = 1;

	/** The level of the user with this e-mail and password, -1 when there is none. */
	@Override
	public int resolveCount(String uid, String pwd, String ipAddress, HttpServletRequest req) {
		if (uid == null || pwd == null || pwd.length() == 0) {
			return -1;
		}
		return UserConfigStore.getInstance().findUser(uid, pwd) == null ? -1 : LEVEL_TAIL_VIEWER;
	}

	/** The allowed IP addresses of the user: none are kept for these users. */
	@Override
	public String toDisplayText(String uid) {
		return "";
	}

	/** The stored password of the user, null when there is no such user. */
	@Override
	public String toStorageText(String uid) {
		UserHolder user = UserConfigStore.getInstance().findUser(uid, null);
		return user == null ? null : user.getPassword();
	}
}
