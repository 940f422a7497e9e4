package com.velronia.sradef.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The address a request reached this server at, for the links the pages hand out.
 */
public final class HostRequestHelper {

	private HostRequestHelper() {
	}

	/** Scheme, host and port of the request, ending in "/"; the port is left out when it is the scheme's default. */
	public static String getPageUrlHost(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		boolean defaultPort = (port == 80 && scheme.equals("http")) || (port == 443 && scheme.equals("https"));
		return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + "/";
	}
}
