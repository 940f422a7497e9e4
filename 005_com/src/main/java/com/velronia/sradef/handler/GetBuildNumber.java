/*
 * Answers with the build number from VersionManager as plain text, turning whatever value it
 * returns into a string.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.VersionManager;

public class GetBuildNumber extends BaseRequestHandler {

    @Override
    public boolean handle () {
        displayText( new StringBuilder().append( VersionManager.getInstance().getBuildNumber() ).toString() );
        return true;
    }

}
