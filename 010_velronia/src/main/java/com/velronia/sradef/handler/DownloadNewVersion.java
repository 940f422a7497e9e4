package com.velronia.sradef.handler;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.VersionManager;

import unnamed.StringDecoder;

/**
 * This class downloads a new version of the application.
 * 
 */
public class DownloadNewVersion extends PageHandler {

    /**
     * Downloads a new version if necessary and then dispatches the user to another
     * page
     */
    public boolean handle() {
        try {
            if( VersionManager.getInstance().downloadNewVersion()) {
                VersionManager.getInstance().downloadStep2Xml();
                this.dispatchToJsp( StringDecoder.decode(""));
            }
        } catch (VelroniaException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            this.displayError( StringDecoder.decode(""), StringDecoder.decode("") + e.getMessage());
        }
        return true;
    }
}
