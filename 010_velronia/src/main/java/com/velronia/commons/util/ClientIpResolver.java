/*
 * Returns the client address for a request, preferring the first address from a configurable
 * request header when a system property enables it and that address is valid; otherwise, or on any
 * error, it logs and falls back to the request's remote address.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

public class ClientIpResolver {

	private static final String LOG_SOURCE = "com.velronia.commons.util.Fa";

	public static String getClientAddress(HttpServletRequest httpRequest) {
		try {
			String sRealSsip = unnamed.G.L("");
			String sRealSsip_ENABLED = unnamed.G.L("");
			// The header to read is configurable through a system property
			String sTmpIp = httpRequest.getHeader(System.getProperty(sRealSsip, sRealSsip_ENABLED)); 
			if (sTmpIp != null && System.getProperty(unnamed.G.L(""), "false").equalsIgnoreCase(unnamed.G.L(""))) {
				
				sTmpIp = Utils.extractFirstAddress(sTmpIp, true);
				if (Utils.isValidAddress(sTmpIp, true)) {
					return sTmpIp;
				}
				LoggingFW.log(20000, LOG_SOURCE, unnamed.G.L("") + sTmpIp);
			}
		} catch (Throwable e) {
			LoggingFW.log(40000, LOG_SOURCE, unnamed.G.L("") + e.getMessage());
		}

		return httpRequest.getRemoteAddr();
	}

}
