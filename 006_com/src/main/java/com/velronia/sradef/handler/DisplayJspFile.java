/*
 * Forwards to a JSP named by a request parameter, adding a fixed suffix when the name lacks it; a
 * missing or empty name shows an error.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

public class DisplayJspFile extends BaseRequestHandler {
    @Override
    public boolean handle() {
        String jspFileName;
        // Both a null and a zero-length parameter lead to the error page.
        if ((jspFileName = request.getParameter(StringDecoder.decode(""))) == null || jspFileName.length() == 0) {
            displayError(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            // A name that already ends with the suffix is used unchanged, so the suffix is never
            // doubled.
            if (jspFileName.endsWith(StringDecoder.decode(""))) {
                dispatchToJsp(jspFileName);
            } else {
                dispatchToJsp(jspFileName + StringDecoder.decode(""));
            }
        }
        
        return true;
    }
}
