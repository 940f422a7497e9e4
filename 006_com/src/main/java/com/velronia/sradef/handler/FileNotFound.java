/*
 * Renders the not-found page, passing the host of the page URL to the JSP as a request attribute.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

public class FileNotFound extends BaseRequestHandler {
    @Override
    public boolean handle() {
        final String host = getPageUrlHost();

        request.setAttribute(StringDecoder.decode(""), host);
        dispatchToJsp(StringDecoder.decode("")); 
        
        return true;
    }
}
