/*
 * Answers every request with the internal server error page and reports it as handled.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;

public class SiteManager extends BaseRequestHandler {

    @Override
    public boolean handle() {
    	displayInternalServerError();
    	return true;
    }

}
