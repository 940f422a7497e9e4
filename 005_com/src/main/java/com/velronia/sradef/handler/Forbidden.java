/*
 * Renders the forbidden page by publishing the page URL host as a request attribute and
 * dispatching to the page's JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

public class Forbidden extends BaseRequestHandler {

    @Override
    public boolean handle () {
        final String pageUrlHost = getPageUrlHost();
        request.setAttribute( StringDecoder.xorDecode( "" ), pageUrlHost );
        dispatchToJsp( StringDecoder.xorDecode( "" ) );
        return true;
    }
}
