/*
 * Handles requests the same way as HtmController, but first sets one request attribute so the
 * parent's handling can read it. It also overrides the extension this controller answers for.
 */
package com.velronia.sradef.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

/**
 * <b>Purpose:</b> Sets a request attribute before delegating to HtmController.
 */

public class BareController extends HtmController {
    
    @Override
    protected void handleRequest(HttpServletRequest req, HttpServletResponse res) {    
        req.setAttribute(StringDecoder.xorDecode(""), StringDecoder.xorDecode(""));
        super.handleRequest(req, res);
    }

    @Override
    protected String getHandledExtension() {
        return StringDecoder.xorDecode("");
    }   
}
