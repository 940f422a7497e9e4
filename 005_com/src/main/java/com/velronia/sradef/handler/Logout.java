/*
 * Logs the user out. An OAuth session is invalidated and then redirected to a logout URL. Without
 * an OAuth user, the login template named in AppConfig is shown instead.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.callbacks.RequestResolver;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import unnamed.StringDecoder;

public class Logout extends BaseRequestHandler {

    @Override
    public boolean handle () {
        RequestResolver rs = null;
        if ( request.getSession().getAttribute( "sv_OAuthUser" ) != null ) {
            // Reads the resolver before invalidate(), since session attributes cannot be read once
            // the session is invalidated.
            rs = ( RequestResolver )request.getSession().getAttribute( "sv_OAuthUser" );

            String logoutUrl = null;
            // When the system property is unset, the resolver's getUserAgent() value is used as
            // the redirect target.
            logoutUrl = System.getProperty( StringDecoder.xorDecode( "" ), rs.getUserAgent() );

            request.getSession().invalidate();

            if ( logoutUrl != null ) {
                sendRedirect( logoutUrl );
            }
            return true;
        }


        // Falls back to an empty template name when the configuration has no value.
        final String loginTemplate = AppConfig.getInstance().getStringValue( StringDecoder.xorDecode( "" ), "" );
        dispatchToJsp(loginTemplate);
        return true;
    }
}
