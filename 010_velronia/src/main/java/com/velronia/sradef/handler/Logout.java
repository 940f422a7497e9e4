package com.velronia.sradef.handler;

import com.velronia.commons.oauth.ArchiveEntryInfo;
import com.velronia.sradef.config.AppConfig;
import com.velronia.sradef.servlet.helper.PageHandler;

import unnamed.StringDecoder;

/** 
 * Purpose: Handle Logout request. Redirect to the OAuth logout URL if an OAuth user is in the session. Otherwise, forward to the configured page. 
 */
public class Logout extends PageHandler{
    
    public Logout() {
        super();
    }

    @Override
    public boolean handle() {
        if(request.getSession().getAttribute("sv_OAuthUser") != null) {
            ArchiveEntryInfo userInfo =  (ArchiveEntryInfo) request.getSession().getAttribute("sv_OAuthUser");

            String logoutUrl =System.getProperty(StringDecoder.L(""), userInfo.getLogoutUrl());
            
            request.getSession().invalidate();
            if (logoutUrl != null) {
                sendRedirect(logoutUrl);
            }
            return true;
        }else{
            String defaultPage = AppConfig.getInstance().getStringValue(StringDecoder.L(""),"");
            worker.forward(defaultPage, request, response);
            return true;
        }
    }
      
}
