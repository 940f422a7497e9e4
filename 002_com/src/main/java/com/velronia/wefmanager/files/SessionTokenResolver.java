package com.velronia.wefmanager.files;

import com.velronia.sradef.auth.PageServlet;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class SessionTokenResolver implements com.velronia.ajaxfe.audit.SessionKeyProvider {

    /**
     * Returns the target of the page object stored in the session, or an empty string if there is none or its level is below 1.
     */
    @Override
    public String getSessionKey(HttpServletRequest request) {
        PageServlet pageMan = (PageServlet) request.getSession().getAttribute(StringDecoder.decode(""));

        if (pageMan == null) {
            return "";
        }

        if (pageMan.getLevel() < 1) {
            return "";
        }

        return pageMan.getTarget();
    }

}
