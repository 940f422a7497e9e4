/*
 * Shows the template designer page: when the request's site differs from the one tied to this
 * connection, a site is selected first, then the worker's designer data is passed to the JSP.
 */
package com.velronia.sradef.handler;

import com.velronia.sradef.servlet.helper.BaseRequestHandler;
import com.velronia.sradef.util.SiteManager;
import com.velronia.sradef.util.PageHelper;

public class TemplateDesignerHome extends BaseRequestHandler {

	@Override
	public boolean handle() {
		if(!SiteManager.getInstance().isSameSite(request, this.dbConnection) ) {
			PageHelper.selectSite(request);
		}

		request.setAttribute(unnamed.StringDecoder.decode(""), this.worker.getDesignerData());
		dispatchToJsp(unnamed.StringDecoder.decode(""));
		return true;
	}
}
