/*
 * Looks up a site by an ID taken from the request, stores it as the session's current site, and
 * then lets the worker process the request with a second request parameter. A missing parameter,
 * an unknown site ID or a database error ends in an error page instead, and handle returns true on
 * every path.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.db.ExSITE;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteTemplates;

import java.sql.SQLException;

import unnamed.StringDecoder;

/**
 * Puts the requested site in the session and passes the request on to the
 * worker.
 */
public class MakeSecure extends BaseRequestHandler {

    @Override
    public boolean handle() {

        String siteId = request.getParameter(StringDecoder.xorDecode(""));
        String pair = request.getParameter(StringDecoder.xorDecode(""));

        // Both parameters are required; without either one no database lookup is made.
        if (siteId == null || pair == null) {
            displayError(StringDecoder.xorDecode(""), "");
            return true;
        }

        ExSITE site = new ExSITE(dbConnection);

        try {
            if (site.fetchByPk(siteId)) {
                SiteTemplates.getInstance().setSessionSite(request, site);
                worker.processRequest(pair, request, response);
            } else {
                LoggingFW.log(40000, this,
                        StringDecoder.xorDecode("") + siteId
                                + StringDecoder.xorDecode(""));
                displayError(StringDecoder.xorDecode(""),
                        StringDecoder.xorDecode(""));
            }
        } catch (SQLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
            displayInternalServerError();
        }

        return true;
    }
}
