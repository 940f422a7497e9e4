package com.velronia.util;

import com.velronia.commons.util.logging.LoggingFW;
import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * This class helps in determining the IP address of the client sending a request. If a 
 * proxy is used to forward the request, then this class checks a configurable forwarding 
 * header and, when that is enabled and the value looks valid, it returns that address. Otherwise 
 * it returns the primary address using the Servlet API. 
 */
public class ClientAddressResolver {
    private static final String LOGGER_NAME = "com.velronia.v.t.aa";

    /**
     * This method will obtain the IP address of the request originator, even if the request 
     * was forwarded via one or more proxy servers. 
     *
     * @param request HTTP servlet request object for current request
     * @return Client's IP address
     */
    public static String getClientAddress(HttpServletRequest request) {
        try {
            String header_name = System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            String xfwr = request.getHeader(header_name);
            // The forwarding header is only used when forwarding support is switched on
            if (xfwr != null && System.getProperty(StringDecoder.decode(""), "false")
                 .equalsIgnoreCase(StringDecoder.decode(""))) {
            	if (FileUtils.isValidAddress(xfwr = FileUtils.normalizeAddress(xfwr, true), true)){
            		return xfwr;
            	} else {
            		LoggingFW.log(20000, LOGGER_NAME, new StringBuilder(StringDecoder.decode("")).append(xfwr).toString());
            	}
            }
        } catch(Throwable t){
			LoggingFW.log(40000, LOGGER_NAME, new StringBuilder(StringDecoder.decode("")).append(t.getMessage()).toString());
        }
        return request.getRemoteAddr(); 
    }
}
