/*
 * Views and edits per-host replacement text for a template, stored in SessionPageCache and keyed
 * by the resolved site name and the template path. With no command parameter the stored text is
 * shown in a JSP. Any command value saves the submitted text and then redirects to the URL cached
 * under the back parameter.
 */
package com.velronia.sradef.handler;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteResolver;
import com.velronia.sradef.util.SessionPageCache;

import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Modifies the text displayed by various templates.
 * 
 */
public class ModifyHostText extends PageHandler {

	@Override
	public boolean handle() {
		String command = request.getParameter(StringDecoder.decode(""));
		String backUrl = request.getParameter(StringDecoder.decode(""));
		if (command == null) {
			showHostText();
		} else {
			saveHostText();

			String urlBack;
			// An empty cached URL, or a redirect that throws IOException, falls through to the
			// displayError page.
			if (!(urlBack = SessionPageCache.getInstance().getCachedUrl(request, backUrl)).isEmpty()) {
				try {
					response.sendRedirect(urlBack);
					return true;
				} catch (IOException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			}
			displayError(StringDecoder.decode(""), StringDecoder.decode(""));
		}
		return true;
	}

	private void saveHostText() {
		String text = request.getParameter(StringDecoder.decode(""));
		String templatePath = request.getParameter(StringDecoder.decode(""));

		String hostName = SiteResolver.getInstance().getSiteName(request);
		// The text is stored under the site name and the template path, so each host keeps its own
		// copy for each template.
		SessionPageCache.getInstance().saveHostText(hostName, templatePath, text);
	}

	private void showHostText() {
		String templatePath = request.getParameter(StringDecoder.decode(""));

		// Reads through the request, whereas the save step passes the resolved site name directly.
		String modifiedText = SessionPageCache.getInstance().getHostText(request, templatePath);
		request.setAttribute(StringDecoder.decode(""), modifiedText);
		dispatchToJsp(StringDecoder.decode(""));
	}

}
