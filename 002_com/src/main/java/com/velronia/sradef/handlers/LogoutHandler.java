/*
 * Logs a user out: a session holding a RequestKeyResolver under sv_OAuthUser is invalidated and
 * the client is redirected to a logout URL, and any other request gets a page whose file name
 * comes from the settings.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.task.RequestKeyResolver;
import com.velronia.sradef.settings.SettingsRegistry;
import com.velronia.sradef.auth.RequestHandler;

public class LogoutHandler extends RequestHandler {
	@Override
	public boolean process() {
		if(request.getSession().getAttribute("sv_OAuthUser") != null){
			RequestKeyResolver rkr = (RequestKeyResolver)request.getSession().getAttribute("sv_OAuthUser");
			String suffix = rkr.getSuffix();
			// getProperty falls back to the suffix when the property is unset, so logoutUrl is
			// null only when both are null.
			String logoutUrl = System.getProperty(decode(""), suffix);
			request.getSession().invalidate();
			if(logoutUrl != null){
				sendRedirect(logoutUrl);
			}
			return true;
		}

		String file = SettingsRegistry.getInstance().getValueOr(decode(""), "");
		pageRenderer.render(file, request, response);
		return true;
	}
}
