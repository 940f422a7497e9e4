/*
 * Runs a version download through VersionManager and, when it reports success, fetches a follow-up
 * XML file and shows a result page.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.VersionManager;

import unnamed.StringDecoder;

public class DownloadNewVersion extends BaseRequestHandler {

    @Override
    public boolean handle() {
        try {
            // When downloadNewVersion returns false, nothing is dispatched and no page is produced
            // here.
            if (VersionManager.getInstance().downloadNewVersion()) {
                VersionManager.getInstance().downloadStep2Xml();
                dispatchToJsp(StringDecoder.decode(""));
            }
            
        } catch (VelroniaException e) {
            // A VelroniaException from either step is logged at level 40000, and its message is
            // appended to the error shown to the user.
            LoggingFW.log(40000, this, e.getMessage(), e);
            displayError(StringDecoder.decode(""), StringDecoder.decode("")+e.getMessage());
        } 
        return true;
    }
}
