package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides support for providing the IP address of the remote system.
 * Typically, request.getRemoteAddr() works well. However, when using
 * load balancers such as Apache, the returned IP address can sometimes be the
 * IP address of the load balancer. In those cases, the remote system IP address 
 * should be extracted from the header.
 * 
 */
public class ProxyIP {
	private static final String LOG_STR = "com.velronia.commons.util.ProxyIP";
	
	/**
	 * The header name comes from syn.forwarded.ip.header, default X-Forwarded-For. Both properties
	 * are read on every call. The header is used only when syn.extract.forwarded.ip.from.header is
	 * "true" in any case and the trimmed value is a valid IP; otherwise getRemoteAddr is returned.
	 */
	public static String getRemoteIP(HttpServletRequest request) {
		try {
			String forwardedIP = request.getHeader(System.getProperty("syn.forwarded.ip.header", "X-Forwarded-For"));

			if (forwardedIP == null) {
				// Not forwarded. Do nothing.
			} else if (System.getProperty("syn.extract.forwarded.ip.from.header", "false").equalsIgnoreCase("true")) {
				forwardedIP = TGlob.removeExtraWhiteSpaces(forwardedIP, true);
				
				if (TGlob.isValidIP(forwardedIP, true)) {
					return forwardedIP;
				} else {
					LoggingFW.log(20000, LOG_STR,
							"Header for Forwarded-IP is not a valid IP address: " + forwardedIP);
				}
			}
		} catch (Throwable t) {
			LoggingFW.log(40000, LOG_STR,
					"Unable to extract forwarder's IP from header. " + t.getMessage());
		}
		return request.getRemoteAddr();
	}
}
