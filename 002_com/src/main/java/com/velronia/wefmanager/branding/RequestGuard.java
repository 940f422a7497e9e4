package com.velronia.wefmanager.branding;

import javax.servlet.http.HttpServletRequest;

public class RequestGuard {

	/**
	 * Always reports the request as not blocked.
	 */
	public static boolean isBlocked( HttpServletRequest req) {
		return false;
	}

}
