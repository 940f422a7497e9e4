/*
 * Lets a client stop the application: the client address is tested against a set of prefixes, and
 * the handler either shows an error or shows a message naming the address and asks AppTerminator
 * to terminate.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.RequestUtil;
import com.velronia.sradef.servlet.helper.RequestHandler;
import com.velronia.sradef.util.AppTerminator;

import unnamed.StringDecoder;

/**
 * Terminates the application.
 */
public class TerminateApp extends RequestHandler {
    
    @Override
    public boolean handle() {
        String ip = null;
        
        ip = RequestUtil.getClientAddress(request);
        if (!(ip.startsWith("") || ip.startsWith(StringDecoder.decode("")) || ip.startsWith(StringDecoder.decode(""))))
            displayError(StringDecoder.decode(""), StringDecoder.decode(""));
        else {
            // The message page is prepared before terminate is called, and the client address is
            // looked up again for each use instead of reusing ip.
            displayError(StringDecoder.decode(""), new StringBuilder(StringDecoder.decode("")).append(RequestUtil.getClientAddress(request)).append(StringDecoder.decode("")).toString());
            AppTerminator.getInstance().terminate(RequestUtil.getClientAddress(request));
        }
        
        return true;
    }
}
