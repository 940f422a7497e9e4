/*
 * Picks one of two modes by whether a request parameter is present. Without it, a value is
 * resolved and set as a request attribute before redirecting. With it, the submitted value is
 * saved for the current site and the client is sent to a computed URL, or shown a message.
 */
package com.velronia.sradef.handlers;

import static unnamed.StringDecoder.decode;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.backup.SiteParameters;
import com.velronia.sradef.backup.WebSiteManager;
import com.velronia.sradef.auth.RequestHandler;

import java.io.IOException;

public class SettingsSaveHandler extends RequestHandler {

	private void storeParameter() {
		String name = request.getParameter(decode(""));
		String newVal = SiteParameters.getInstance().resolveValue(request, name);
		request.setAttribute(decode(""), newVal);
		redirectTo(decode(""));
	}

	private void applySetting() {
		String name = request.getParameter(decode(""));
		String currentValue = request.getParameter(decode(""));
		String siteID = WebSiteManager.getInstance().getSiteId(request);
		// saveValue takes the value before the name, the reverse of the order in which they are
		// read above.
		SiteParameters.getInstance().saveValue(siteID, currentValue, name);
	}

	@Override
	public boolean process() {
		String name = request.getParameter(decode(""));
		String postUrl = request.getParameter(decode(""));
		if(name == null){
			storeParameter();
		}else{
			applySetting();
			String redirectUrl = SiteParameters.getInstance().getRedirectUrl(request, postUrl);
			// An empty URL goes straight to the message; after a successful sendRedirect the
			// method returns at once, so no message is written.
			if (redirectUrl.isEmpty() == false) {
				try {
					response.sendRedirect(redirectUrl);
					return true;
				} catch (IOException ex) {
					LoggingFW.log(40000, this, ex.getMessage(), ex);
				}
			}

			showMessage(decode(""), decode(""));
		}

		return true;
	}
}
