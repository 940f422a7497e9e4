package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringCodeFW;

/**
 * Utility method to resolve the IP address of the client and return it as a 
 * string. When enabled by a system property, the address is taken from a
 * configured request header if it is valid; otherwise the remote address of
 * the request is used.
 */
public class ClientIpResolver {

  private static final String LOG_NAME = "com.velronia.commons.util.Ca"; 
     
	public static String getClientIp(HttpServletRequest request) {
		/* The header value is only used when it passes validation. */
		try {
			String realIp = request.getHeader(
					System.getProperty(StringCodeFW.getAsciiString(""), StringCodeFW.getAsciiString("")));
			if (realIp != null && 
					System.getProperty(StringCodeFW.getAsciiString(""), "false").equalsIgnoreCase(StringCodeFW.getAsciiString(""))) {
				realIp = CommonUtil.sanitizeIp(realIp, true);
				if(CommonUtil.isValidAddress(realIp, true)) {
					return realIp;
				} else {
                LoggingFW.log(
                   20000, 
                   LOG_NAME, 
                   StringCodeFW.getAsciiString("") + realIp);
				}
			}
		} catch (Throwable e) {
         LoggingFW.log(
            40000, 
            LOG_NAME, 
            StringCodeFW.getAsciiString("") + 
               e.getMessage());
		}
		return request.getRemoteAddr();
	}
}
