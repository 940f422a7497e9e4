/*
 * Sends a file named by a request parameter, refusing absolute paths unless an admin flag
 * parameter is present.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.File;

import unnamed.StringDecoder;

public class FileDownload extends BaseRequestHandler {
    @Override
    public boolean handle() {
        final String filename = request.getParameter(StringDecoder.decode(""));
        // The flag counts as set when the parameter is present with any value, including an empty
        // one.
        final boolean isAdmin = request.getParameter(StringDecoder.decode("")) != null; 
        
        if (filename == null) {
            displayError(StringDecoder.decode(""), StringDecoder.decode(""));
        } else {
            final File file = new File(filename);
            // A filename equal to its own absolute path, ignoring case, is an absolute path.
            // Without the flag it is logged, an error is shown, and false is returned.
            if (!isAdmin && file.getAbsolutePath().equalsIgnoreCase(filename)) {
                LoggingFW.log(30000, this, StringDecoder.decode(""));
                displayError(StringDecoder.decode(""), StringDecoder.decode(""));
                return false;
            } else {
                // This is the only branch that serves a file. Both other branches return without
                // serving one.
                serveFile(file, true);
            }
        }
        
        return true;
    }
}
