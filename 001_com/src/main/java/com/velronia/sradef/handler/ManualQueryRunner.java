/*
 * Copies the database driver, the full connection URL, the user and the password from
 * `StaticConfig` into session attributes, then redirects the browser to a fixed location.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.RequestHandler;

import java.io.IOException;

import unnamed.Strings;

public class ManualQueryRunner extends RequestHandler {

    
    @Override
    public boolean handle() {
        // Hand the database connection settings to the query tool through the session
        request.getSession().setAttribute(Strings.decode(""), StaticConfig.getInstance().getDbDriver());
        request.getSession().setAttribute(Strings.decode(""), StaticConfig.getInstance().getFullConnectionUrl());
        request.getSession().setAttribute(Strings.decode(""), StaticConfig.getInstance().getDbUser());
        request.getSession().setAttribute(Strings.decode(""), StaticConfig.getInstance().getDbPassword());
        try {
            // A failed redirect is only logged; `handle` still returns true either way.
            response.sendRedirect(Strings.decode(""));
        } catch (IOException e) {
            LoggingFW.log (40000, this, e.getMessage(), e);
        }
        return true;
    }

}
