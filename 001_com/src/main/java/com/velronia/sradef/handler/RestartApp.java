/*
 * Restarts the application on request. When a particular system property equals a particular
 * value, callers that are not on the local host are refused first. If no license value is held, it
 * shows a text built around the client address; otherwise it dispatches to the license value as a
 * page. In both cases it then asks ShutdownManager to restart, passing the client address.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.ClientAddressResolver;
import com.velronia.commons.util.NetworkUtil;
import com.velronia.sradef.servlet.helper.ServletHelperBase;
import com.velronia.sradef.util.LicenseHolder;
import com.velronia.sradef.util.ShutdownManager;

import unnamed.StringDecoder;

public class RestartApp extends ServletHelperBase {

    /* (non-Javadoc)
     * @see com.velronia.sradef.servlet.helper.ServletHelperBase#handle()
     */
    @Override
    public boolean handle() {
        
        if ( System.getProperty( StringDecoder.decode( "" ), "" ).equals( StringDecoder.decode( "" ) ) ) {
            // The local host check applies only when the property matches; otherwise any remote
            // address is allowed through.
            if ( !NetworkUtil.isLocalHost( request.getRemoteAddr() ) ) {
                displayError( StringDecoder.decode( "" ), StringDecoder.decode( "" ) );
                return true;
            }
        }
                        
        String license = LicenseHolder.getInstance().getCurrentValue();
        if ( license == null || license.isEmpty() ) {
            StringBuffer sb = new StringBuffer();
            sb.append( StringDecoder.decode( "" ) )
              .append( ClientAddressResolver.getClientAddress( request ) )
              .append( StringDecoder.decode( "" ) );
            displayText( sb.toString() );
        } else {
            dispatchToJsp( license );
        }

        // The restart is requested after the response has been produced, and it is reached from
        // both license branches.
        ShutdownManager.getInstance().restartApplication( ClientAddressResolver.getClientAddress( request ) );
        return true;
    }
    
}
