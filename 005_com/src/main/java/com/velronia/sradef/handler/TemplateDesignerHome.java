/*
 * Shows the template designer home page: it initializes session state when the current session is
 * not valid, then passes the templates from worker to a JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.RequestHandler;
import com.velronia.sradef.util.SessionHelper;
import com.velronia.sradef.util.SiteUtil;

import unnamed.StringDecoder;

public class TemplateDesignerHome extends RequestHandler {

    /**
     * @see com.velronia.sradef.servlet.helper.RequestHandler#handle()
     */
    @Override
    public boolean handle() {
        // Session validity is checked against the database connection, and the session is
        // initialized only when that check fails, before the templates are read.
        if (! SiteUtil.getInstance().isSessionValid(request, dbConnection)) {
            SessionHelper.initialize(request);
        }
        request.setAttribute(StringDecoder.decode(""), worker.getTemplates());
        dispatchToJsp(StringDecoder.decode(""));
        return true;
    }

}
