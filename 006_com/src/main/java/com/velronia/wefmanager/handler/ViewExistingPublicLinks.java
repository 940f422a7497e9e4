/*
 * Lists the public links held by DiagnosticsReport and lets a user remove one by key. handle sets
 * the page title, breadcrumbs and a shared attribute, then either removes a link or lists the
 * links; removal always ends by listing again.
 */
package com.velronia.wefmanager.handler;

import com.velronia.commons.util.ClientIpResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.util.DiagnosticsReport;

import java.util.List;

import unnamed.StringDecoder;

/**
 * Backend to list and revoke existing public links.
 * 
 */
public class ViewExistingPublicLinks extends SynaManHandler {

	@Override
	public boolean handle() {
		super.handle();
		setDeeperPageTitle(StringDecoder.decode(""));
		setBreadcrumbs(new String[][] 
				{
					{"", "app"}
					,
					{StringDecoder.decode(""), StringDecoder.decode("")}
				});

		
		String sCmd = request.getParameter(StringDecoder.decode(""));
		request.setAttribute(StringDecoder.decode(""), StringDecoder.decode(""));
		if (sCmd != null && sCmd.equals(StringDecoder.decode(""))) {
			removePublicLink();
		} else {
			showLinks();
		}
		return true;
	}

	private void removePublicLink() {
		String key = request.getParameter("");
		// The removal is logged with the key, user id and client address before the link is
		// removed and the list is saved.
		LoggingFW.log(20000, this, StringDecoder.decode("") + key + StringDecoder.decode("") + worker.getUserId()
		+ StringDecoder.decode("") + ClientIpResolver.getClientAddress(request));
		DiagnosticsReport.getInstance().removeLink(key);
		DiagnosticsReport.getInstance().saveLinks();
		showLinks();
	}

	private void showLinks() {
		int uLevel = worker.getUserLevel();
		List lPublicLinksRecord = DiagnosticsReport.getInstance().getLinks();
		// Only level 1 users get their user id as an extra attribute, and every level receives the
		// full link list.
		if (uLevel == 1) {
			request.setAttribute(StringDecoder.decode(""), worker.getUserId());
		}
		request.setAttribute(StringDecoder.decode(""), lPublicLinksRecord);
		dispatchToJsp(StringDecoder.decode(""));
	}
}
