/*
 * Renders the unauthorized page through a JSP, giving it the page URL host as a request attribute.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.RequestHandler;

import unnamed.StringDecoder;

public class Unauthorized extends RequestHandler {

    @Override
    public boolean handle() {
        String urlPrefix = getPageUrlHost();
        request.setAttribute(StringDecoder.decode(""), urlPrefix);
        dispatchToJsp(StringDecoder.decode(""));
        return true;
    }

}
