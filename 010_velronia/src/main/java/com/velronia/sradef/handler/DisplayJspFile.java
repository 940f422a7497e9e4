package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.PageHandler;

import unnamed.StringDecoder;

/**
 * This class simply dispatches to a JSP page. It expects the name of the JSP
 * file as a request parameter and displays an error if none is given.
 * 
 */
public class DisplayJspFile extends PageHandler {

    /**
     * Dispatches to the JSP named in the request.
     */
    public boolean handle() {
        String jspFileName = request.getParameter(StringDecoder.decode(""));

        if (jspFileName == null || jspFileName.length() == 0) {
            // No file name found!
            displayError( StringDecoder.decode(""), StringDecoder.decode(""));

        } else {
            
            if( jspFileName.endsWith( StringDecoder.decode("")))
                this.dispatchToJsp( jspFileName);
            else
                this.dispatchToJsp( jspFileName + StringDecoder.decode(""));
        }
        return true;
    }
}
