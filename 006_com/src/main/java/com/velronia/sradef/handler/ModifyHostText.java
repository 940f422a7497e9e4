/*
 * Shows or saves a per-host text for the current site, keyed by a host id parameter. Without the
 * file-name parameter, showHostText loads the current text from PageLinkBuilder's fallback and
 * renders the edit page. With it, updateHostText writes the submitted code through
 * PageLinkBuilder, and the browser is redirected to that host's page URI.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.PageLinkBuilder;
import com.velronia.sradef.util.SiteManager;

import java.io.IOException;

import unnamed.StringDecoder;

public class ModifyHostText extends BaseRequestHandler {

	private void updateHostText() {
		String hostID = request.getParameter(StringDecoder.decode(""));
		String code = request.getParameter(StringDecoder.decode(""));
		PageLinkBuilder.getInstance().writeFile(SiteManager.getInstance().getSiteName(request), code, hostID);
	}

	@Override
	public boolean handle() {
		String fileName = request.getParameter(StringDecoder.decode(""));
		String hostID = request.getParameter(StringDecoder.decode(""));

		// The file-name parameter only chooses the branch; its value is never used.
		if (fileName == null) {
			showHostText();
		} else {
			updateHostText();

			// Now redirect to the actual page!
			String redirectLocation = PageLinkBuilder.getInstance().getRequestUri(request, hostID);
			// An empty URI or a failed redirect falls through to the error page, even though the
			// text has already been written.
			if (!(redirectLocation.isEmpty())) {
				try {
					response.sendRedirect(redirectLocation);
					return true;
				} catch (IOException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}

			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return true;
	}

	private void showHostText() {
		String hostID = request.getParameter(StringDecoder.decode(""));
		String code = PageLinkBuilder.getInstance().getFallbackValue(request, hostID);
		request.setAttribute(StringDecoder.decode(""), code);
		dispatchToJsp(StringDecoder.decode(""));
	}

}
