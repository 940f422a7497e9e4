/*
 * Works out the client address of a servlet request. When a system property enables it, the
 * address is taken from a request header whose name also comes from a property, and FileUtils
 * extracts and checks it. If the feature is off, the header is missing, the address is invalid, or
 * anything throws, the request's remote address is used.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class ClientIpResolver
{
    private static final String LOGGER_NAME = "com.velronia.commons.util.da";
    
    public static String getClientAddress(HttpServletRequest request)
    {
        String ip;
        try
        {
            // A missing header skips straight to getRemoteAddr below.
            String xForwardFor = request.getHeader(System.getProperty(StringDecoder.d(""), StringDecoder.d("")));
            if (xForwardFor != null)
            {
                String enabled    = System.getProperty(StringDecoder.d(""), "false");
                if (enabled.equalsIgnoreCase(StringDecoder.d("")))
                {
                    // An address that fails isValidAddress is only logged at 20000, and control
                    // falls through to the remote address.
                    ip = FileUtils.extractAddress(xForwardFor, true);
                    if (FileUtils.isValidAddress(ip, true))
                    {
                        return ip;
                    }
                    else
                    {
                        LoggingFW.log(20000, LOGGER_NAME, StringDecoder.d("") + ip);
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any Throwable here, including one from getHeader or the property reads, is logged at
            // 40000 and still ends in the fallback below.
            LoggingFW.log(40000, LOGGER_NAME, StringDecoder.d("") + t.getMessage());
        }
        
        return request.getRemoteAddr();
    }
}
