/*
 * Captures details of one servlet request when it is built: the client IP address, one request
 * header, one session attribute and the first segment of the given path.
 */
package com.velronia.sradef.webdav;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class RequestContext {
    String clientId, authToken, rootSegment, headerValue, sessionValue;

    public RequestContext(HttpServletRequest request, String path) {
        clientId = ClientIpResolver.getClientIp(request);
        // Joining with "" turns a missing header into the text "null" rather than a null
        // reference.
        headerValue = "" + request.getHeader(StringDecoder.decode(""));
        sessionValue = (String) request.getSession().getAttribute("");
        if (path == null) {
            rootSegment = "ERROR_NO_PATH";
        }
        // rootSegment becomes the first path segment, or a marker string when the split returns
        // null or an empty array.
        String[] items  = CommonUtil.splitPath(path);
        if( items == null) {
            rootSegment = "ERROR_NO_PATH_NULL";
        } else if (items.length == 0) {
            rootSegment = "ERROR_NO_PATH_ZERO";
        } else {
            rootSegment = items[0];
        }
    }
    
}
