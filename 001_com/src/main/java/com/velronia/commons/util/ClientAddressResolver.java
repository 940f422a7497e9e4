package com.velronia.commons.util;

import static unnamed.StringTable.decode;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

/**
 * This class provides utilities for figuring out the IP address of a client
 */

public class ClientAddressResolver {
	private static final String LOG_SOURCE = "com.velronia.commons.util.Aa";

	/**
	 * Get the IP address of the client. When the configured forwarding header is
	 * present and enabled and holds a valid address, that address is returned;
	 * otherwise the remote address of the request is used.
	 */
	public static String getClientAddress(HttpServletRequest req) {
		try {
			String forwardedAddress = null;
			forwardedAddress = req.getHeader(System.getProperty(decode(""), decode("")));
			if ((null != forwardedAddress) && System.getProperty(decode(""), "false").equalsIgnoreCase(decode(""))) {
				forwardedAddress = FileUtil.normalize(forwardedAddress, true);
				if (FileUtil.isValidAddress(forwardedAddress, true)) {
					return forwardedAddress;
				} else {
					LoggingFW.log(20000, LOG_SOURCE, decode("")+forwardedAddress);
				}
			}

			return req.getRemoteAddr();
		} catch (Throwable e) {
			LoggingFW.log(40000, LOG_SOURCE, decode("")+e.getMessage());
			return req.getRemoteAddr();
		}
	}

}
