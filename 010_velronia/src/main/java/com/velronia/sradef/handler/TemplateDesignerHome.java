/*
 * Shows the template designer start page. If the request does not belong to the same site as the
 * stored session, it first clears the template renderer's session attributes. It then puts the
 * worker's template list on the request and dispatches to a JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.PageHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.TemplateRenderer;

import unnamed.StringDecoder;

public class TemplateDesignerHome extends PageHandler {

	@Override
	public boolean handle() {
		// Clearing happens before the templates are read, so stale state from another site cannot
		// reach this page.
		if (!SiteManager.getInstance().isSameSite(request, dbConnection))
			TemplateRenderer.clearSessionAttributes(request);
		
		request.setAttribute(StringDecoder.decode("EIdBt4Ni_t6sbXnQYOjDbo0a1q_y2Y_I"), worker.getTemplates());
		
		dispatchToJsp(StringDecoder.decode("nEuRteoQz6jQfYSmMHb-3Q"));
		return true;
	}

}
