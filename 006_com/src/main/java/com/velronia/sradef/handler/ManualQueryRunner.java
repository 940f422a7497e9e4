/*
 * Copies the configured database driver, full connection URL, user and password from StaticConfig
 * into session attributes, then redirects the browser to a fixed location. A failed redirect is
 * only logged, and handle still returns true.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.config.StaticConfig;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;

import java.io.IOException;

import unnamed.StringDecoder;

public class ManualQueryRunner extends BaseRequestHandler {

	@Override
	public boolean handle() {
		request.getSession().setAttribute(StringDecoder.decode(""), StaticConfig.getInstance().getDbDriver());
		request.getSession().setAttribute(StringDecoder.decode(""), StaticConfig.getInstance().getFullConnectionUrl());
		request.getSession().setAttribute(StringDecoder.decode(""), StaticConfig.getInstance().getDbUser());
		request.getSession().setAttribute(StringDecoder.decode(""), StaticConfig.getInstance().getDbPassword());

		try {
			response.sendRedirect(StringDecoder.decode(""));
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return true;
	}

}
